/*
 * Saves files that a WebView asks to download, choosing a path by the URL scheme, and then opens a
 * share sheet for the saved file. `download` is the entry point. Blob URLs are read inside the
 * page by injected JavaScript, which must pass the result back through a `window.AndroidApp`
 * bridge; `handleDataUrlDownload` is public, so that bridge or a caller can invoke it. Data and
 * HTTP downloads run on an IO coroutine, write into the app's Downloads folder, and switch to the
 * main thread for toasts and `shareDownloadedFile`.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stateless singleton: each call carries its own context and arguments, so concurrent downloads
 * share nothing but the target directory.
 */
object DownloadHelper {

    /**
     * Menangani unduhan berdasrkan skema URL (HTTP, Blob, Data).
     */
    fun download(context: Context, webView: WebView?, url: String, userAgent: String, contentDisposition: String, mimetype: String) {
        when {
            url.startsWith("blob:") -> {
                // Unduhan dari WebView menggunakan object URL (Blob)
                handleBlobDownload(webView, url, mimetype, contentDisposition)
            }
            url.startsWith("data:") -> {
                // Unduhan langsung dari base64 string (data URL); dari header Content-Disposition diambil nama filenya
                handleDataUrlDownload(context, url, mimetype, if ("filename" in contentDisposition) URLUtil.guessFileName("", contentDisposition, null) else contentDisposition)
            }
            url.startsWith("http://") || url.startsWith("https://") -> {
                // Unduhan standar via HTTP/HTTPS
                handleHttpDownload(context, url, userAgent, contentDisposition, mimetype)
            }
            else -> {
                Toast.makeText(context, "Tipe URL tidak didukung untuk unduhan: $url", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Memicu JavaScript di WebView untuk membaca objek blob dan mengembalikannya sebagai string Base64 ke Android.
     */
    private fun handleBlobDownload(webView: WebView?, blobUrl: String, mimetype: String, contentDisposition: String) {
        // Without a WebView there is no page to run the blob read in, so the request is dropped
        // silently, with no toast.
        if (webView == null) return

        // Falls back to a timestamped name with no extension if guessing yields an empty string.
        val fileName = URLUtil.guessFileName(blobUrl, contentDisposition, mimetype).ifEmpty {
            "download_${System.currentTimeMillis()}"
        }

        // `JSONObject.quote` escapes each value into a valid quoted JS string literal, so quotes
        // or backslashes in the URL, type or name cannot break the script. Status 0 is accepted
        // alongside 200 as success. The blob becomes a data URL through FileReader and is handed
        // back via `onBlobReceived`; every failure goes to `onDownloadFailed`, and both calls are
        // skipped if the bridge is absent.
        val js = """
            (function() {
                try {
                    var xhr = new XMLHttpRequest();
                    xhr.open('GET', ${JSONObject.quote(blobUrl)}, true);
                    xhr.responseType = 'blob';
                    xhr.onload = function() {
                        if (this.status === 200 || this.status === 0) {
                            var reader = new FileReader();
                            reader.onloadend = function() {
                                if (window.AndroidApp && window.AndroidApp.onBlobReceived) {
                                    window.AndroidApp.onBlobReceived(reader.result, ${JSONObject.quote(mimetype)}, ${JSONObject.quote(fileName)});
                                }
                            };
                            reader.readAsDataURL(xhr.response);
                        } else {
                            if (window.AndroidApp && window.AndroidApp.onDownloadFailed) {
                                window.AndroidApp.onDownloadFailed('Gagal mengambil blob HTTP status ' + this.status);
                            }
                        }
                    };
                    xhr.onerror = function() {
                        if (window.AndroidApp && window.AndroidApp.onDownloadFailed) {
                            window.AndroidApp.onDownloadFailed('Gagal memproses URL blob.');
                        }
                    };
                    xhr.send();
                } catch(e) {
                    if (window.AndroidApp && window.AndroidApp.onDownloadFailed) {
                        window.AndroidApp.onDownloadFailed(e.toString());
                    }
                }
            })();
        """.trimIndent()

        // WebView methods must be called on the UI thread, so the script is posted to the main
        // looper whichever thread `download` was called on.
        Handler(Looper.getMainLooper()).post {
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Menangani unduhan langsung konten base64 dari format URL data:mimetype;base64,....
     */
    fun handleDataUrlDownload(context: Context, dataUrl: String, mimetype: String, suggestedFileName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Toasts need a looper thread, so every toast in this coroutine is shown from
                // Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Memproses unduhan...", Toast.LENGTH_SHORT).show()
                }

                // The first comma splits header from payload; base64 never contains a comma, so
                // later commas belong to non-base64 payloads.
                val commaIndex = dataUrl.indexOf(',')
                if (commaIndex == -1) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Format data URL tidak valid", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                val metadata = dataUrl.substring(0, commaIndex)
                val base64Data = dataUrl.substring(commaIndex + 1)
                val isBase64 = metadata.contains(";base64")

                // Ekstraksi mimetype dari header URL data jika ada
                var resolvedMimeType = mimetype
                // Example: "data:image/png;base64,…" gives metadata "data:image/png;base64";
                // characters 5 up to the first ';' give "image/png". "data:text/plain,hi" has no
                // ';', so the caller's mimetype is kept.
                if (metadata.startsWith("data:")) {
                    val mimeSplit = metadata.indexOf(';')
                    if (mimeSplit != -1) {
                        resolvedMimeType = metadata.substring(5, mimeSplit)
                    }
                }

                // Dekode byte data
                val bytes = if (isBase64) {
                    // A malformed payload makes `Base64.decode` throw, and the catch below reports
                    // it.
                    Base64.decode(base64Data, Base64.DEFAULT)
                } else {
                    // Non-base64 payloads are percent-decoded, then encoded as UTF-8 bytes.
                    Uri.decode(base64Data).toByteArray()
                }

                // Tentukan ekstensi berdasarkan resolvedMimeType
                var extension = "bin"
                if (resolvedMimeType.isNotBlank()) {
                    // Unknown or malformed types also fall back to "bin".
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolvedMimeType) ?: "bin"
                }

                // Susunan nama file
                val finalFileName = if (suggestedFileName.isNotBlank() && !suggestedFileName.endsWith(".bin") && suggestedFileName.contains(".")) {
                    // The suggested name is kept only if it is non-blank, contains a dot and does
                    // not end in ".bin". For example, "report.pdf" is kept, while "file.bin" with
                    // type image/png becomes "download_<millis>.png".
                    suggestedFileName
                } else {
                    "download_${System.currentTimeMillis()}.$extension"
                }

                // Uses app-specific external storage, or internal storage when that is
                // unavailable.
                val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
                val candidateFile = File(downloadDir, finalFileName)
                // A name such as "../x.png" resolves outside the folder and is replaced by a
                // timestamped name.
                val destinationFile = if (isInsideDir(downloadDir, candidateFile)) {
                    candidateFile
                } else {
                    File(downloadDir, "download_${System.currentTimeMillis()}.$extension")
                }

                // An existing file with the same name is overwritten.
                FileOutputStream(destinationFile).use { stream ->
                    stream.write(bytes)
                    stream.flush()
                }

                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Unduhan selesai! Membuka menu bagikan...", Toast.LENGTH_SHORT).show()
                    // Runs on the main thread after the file is closed. A FileProvider failure
                    // here is still inside the try, so it surfaces as the error toast.
                    shareDownloadedFile(context, destinationFile, resolvedMimeType)
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Gagal mengunduh: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Membuka menu bagikan untuk file yang sudah diunduh, lewat URI content:// dari FileProvider aplikasi.
     */
    private fun shareDownloadedFile(context: Context, file: File, mimeType: String) {
        // Requires a FileProvider declared with authority "<package>.fileprovider" whose paths
        // cover the chosen directory; otherwise `getUriForFile` throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(mimeType.ifBlank { "*/*" })
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets this start from a non-Activity context. The read grant on the inner intent
        // lets the chosen app open the content URI.
        context.startActivity(Intent.createChooser(send, "Bagikan file").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The appended separator stops
     * "/d/Download2/x" from matching base "/d/Download". The directory itself returns false.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Mengunduh file standar via HTTP/HTTPS dengan membawa serta cookie session WebView.
     */
    private fun handleHttpDownload(context: Context, urlStr: String, userAgent: String, contentDisposition: String, mimetype: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Mengunduh file...", Toast.LENGTH_SHORT).show()
                }

                // A non-HTTP URL would fail this cast, but `download` routes only http(s) URLs
                // here.
                val connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // 15-second limits on connecting and on each read; a timeout throws and ends in
                // the error toast.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                // Inject Cookie Session
                val cookies = CookieManager.getInstance().getCookie(urlStr)
                // Sends the WebView's cookies for this URL, so downloads behind a login see the
                // same session.
                if (!cookies.isNullOrEmpty()) {
                    connection.setRequestProperty("Cookie", cookies)
                }

                // Inject User-Agent
                if (userAgent.isNotBlank()) {
                    connection.setRequestProperty("User-Agent", userAgent)
                }

                connection.connect()

                val responseCode = connection.responseCode
                // Any status outside 2xx ends the download with no file written.
                if (responseCode !in 200..299) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Gagal mengunduh: Server merespon status $responseCode", Toast.LENGTH_LONG).show()
                    }
                    connection.disconnect()
                    return@launch
                }

                // Ekstraksi Content-Disposition dari Header jika ada
                var finalDisposition = contentDisposition
                val headerDisposition = connection.getHeaderField("Content-Disposition")
                if (headerDisposition != null) {
                    // Server headers take priority over the values the WebView supplied.
                    finalDisposition = headerDisposition
                }

                // Ekstraksi Mimetype dari header Content-Type jika ada
                var finalMimetype = mimetype
                val headerContentType = connection.contentType
                if (headerContentType != null) {
                    finalMimetype = headerContentType
                }

                // The name comes from the URL, disposition and type together; unlike data URLs, no
                // directory check or timestamp fallback is applied to it.
                val finalFileName = URLUtil.guessFileName(urlStr, finalDisposition, finalMimetype)
                val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
                val destinationFile = File(downloadDir, finalFileName)

                // Streams the body straight to disk, so large files are never held in memory;
                // `use` closes both streams even if the copy throws.
                connection.inputStream.use { input ->
                    FileOutputStream(destinationFile).use { output ->
                        input.copyTo(output)
                    }
                }
                connection.disconnect()

                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Unduhan selesai! Membuka menu bagikan...", Toast.LENGTH_SHORT).show()
                    // The share type is the Content-Type header as received.
                    shareDownloadedFile(context, destinationFile, finalMimetype)
                }

            } catch (e: Exception) {
                // Any exception, whether network, I/O or FileProvider, produces the same toast,
                // using the exception's localized message.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Gagal mengunduh: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
