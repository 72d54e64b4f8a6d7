/*
 * The launcher activity: a full-screen WebView under the app theme that opens the page named by the
 * start_url string, exposes PlayStoreJsInterface to it as window.AndroidApp and hands its downloads to
 * DownloadHelper.
 */
package com.example

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
                    val webView = WebView(context)
                    webView.settings.javaScriptEnabled = true
                    webView.addJavascriptInterface(PlayStoreJsInterface(this) { webView }, "AndroidApp")
                    webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                        DownloadHelper.download(this, webView, url, userAgent, contentDisposition, mimetype)
                    }
                    webView.loadUrl(getString(R.string.start_url))
                    webView
                })
            }
        }
    }
}
