/*
 * Exposes methods that page JavaScript in a WebView can call to ask how the app was installed and
 * to hand downloads to native code. The install checks query the package manager on every call.
 * The download calls forward to DownloadHelper with the stored context, and triggerDownload asks
 * the provider for the WebView at call time, so it may pass null.
 */
package com.example

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

class PlayStoreJsInterface(
    private val context: Context,
    private val webViewProvider: () -> WebView?
) {
    @JavascriptInterface
    fun isPlayStore(): Boolean {
        return isInstalledFromPlayStore(context)
    }

    @JavascriptInterface
    fun getInstallerName(): String {
        // Any failure, such as the package not being found, returns "unknown" instead of throwing
        // back into JavaScript.
        return try {
            val packageName = context.packageName
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installSourceInfo = pm.getInstallSourceInfo(packageName)
                installSourceInfo.installingPackageName ?: installSourceInfo.initiatingPackageName ?: "unknown"
            } else {
                pm.getInstallerPackageName(packageName) ?: "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    @JavascriptInterface
    fun onBlobReceived(dataUrl: String, mimeType: String, fileName: String) {
        DownloadHelper.handleDataUrlDownload(context, dataUrl, mimeType, fileName)
    }

    @JavascriptInterface
    fun onDownloadFailed(errorMessage: String) {
        // Bridge methods run off the main thread, so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "Unduhan gagal: $errorMessage", Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun triggerDownload(url: String, fileName: String, mimeType: String) {
        DownloadHelper.download(context, webViewProvider(), url, "", fileName, mimeType)
    }
}

// True only when the Play Store installed the app; asks the package manager through getInstallerName.
fun isInstalledFromPlayStore(context: Context): Boolean =
    PlayStoreJsInterface(context) { null }.getInstallerName() == "com.android.vending"
