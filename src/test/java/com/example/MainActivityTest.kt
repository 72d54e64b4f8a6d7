/*
 * Runs MainActivity under Robolectric and takes three things from it: the WebView found in its
 * view tree, the download listener on that WebView, and the bridge registered as AndroidApp. Each
 * test passes a URL to the listener or calls the bridge directly. It then checks either the file
 * named in the share chooser intent or the text of the latest toast. Results arrive after the call
 * returns, so the tests poll with await, which also runs posted main-looper work.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own set-up activity, and
     * the fields below read from that activity's views.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.window.decorView.findWebView()!!
    private val listener = shadowOf(webView).downloadListener
    /**
     * The cast fails while the test class is being built if the object registered as AndroidApp is
     * not a PlayStoreJsInterface.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidApp") as PlayStoreJsInterface
    /**
     * awaitSharedFile resolves shared names against this folder, and the 404 case checks that it
     * stays empty.
     */
    private val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /**
     * Searches depth-first and returns the first WebView in child order, or null if the tree has
     * none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    // FileProvider keeps the folders of the first test's run; each test here gets new ones.
    @After
    fun clearFileProviderCache() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Makes up to 400 rounds with a 25 ms sleep each, about 10 seconds in all. Every round idles
     * the main looper first, so work posted there runs before value is read.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Checks only the latest toast, so a matching toast that a later one has replaced is not
     * found.
     */
    private fun awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains(text) } }

    // Waits for the share sheet and returns the file its content URI stands for.
    private fun awaitSharedFile(): File {
        // nextStartedActivity removes the intent it returns, so each call waits for the next
        // share.
        val chooser = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Only the last path segment is used, so this assumes the file sits directly in the
        // downloads folder.
        return File(downloads, uri.lastPathSegment!!)
    }

    @Test
    fun startsThePageWithTheBridgeAndHandsDownloadsToDownloadHelper() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(activity.getString(R.string.start_url), shadowOf(webView).lastLoadedUrl)
        // The base64 payload is expected to come out as "hi".
        listener.onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2)
        assertEquals("hi", awaitSharedFile().readText())
    }

    @Test
    fun httpDownloadSendsCookiesAndSavesUnderTheDispositionNameOrToastsTheStatus() {
        // The server thread fills this list, and the test reads it only after the awaited share.
        val received = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received += exchange.requestHeaders.getFirst("Cookie")
            received += exchange.requestHeaders.getFirst("User-Agent")
            val body = "report".toByteArray()
            exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.txt\"")
            exchange.responseHeaders.add("Content-Type", "text/plain")
            // Both paths send the same body and headers; only the status code differs.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            CookieManager.getInstance().setCookie(base, "session=abc")
            listener.onDownloadStart("$base/get", "TestAgent", "", "application/octet-stream", 0)
            val file = awaitSharedFile()
            // The name comes from the server's Content-Disposition header, because the listener
            // was given an empty one.
            assertEquals(File(downloads, "report.txt"), file)
            assertEquals("report", file.readText())
            // One request so far: its Cookie header, then its User-Agent.
            assertEquals(listOf("session=abc", "TestAgent"), received)
            // Deleted so that the 404 check below can expect an empty folder.
            file.delete()

            listener.onDownloadStart("$base/missing", "TestAgent", "", "", 0)
            awaitToast("Server merespon status 404")
            assertEquals(0, downloads.listFiles()!!.size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun dataUrlsAreDecodedAndKeptInsideTheDownloadsFolder() {
        // With no disposition name, the expected name is download_ plus digits, with an extension
        // taken from image/png.
        listener.onDownloadStart("data:image/png;base64,AAEC/w==", "", "", "image/png", 4)
        val png = awaitSharedFile()
        assertTrue(png.name.matches(Regex("download_\\d+\\.png")))
        // Bytes are signed, so 0xFF shows up as -1.
        assertEquals(listOf<Byte>(0, 1, 2, -1), png.readBytes().toList())

        // A data URL without base64 is percent-decoded as UTF-8, and a bare disposition name
        // becomes the file name.
        listener.onDownloadStart("data:text/plain;charset=utf-8,caf%C3%A9%20ok", "", "note.txt", "", 0)
        assertEquals("café ok", awaitSharedFile().also { assertEquals("note.txt", it.name) }.readText())

        // A name containing ../ is replaced with a generated one, and nothing is written two
        // folders above downloads.
        listener.onDownloadStart("data:text/plain;base64,aGk=", "", "../../escape.txt", "", 0)
        val replaced = awaitSharedFile()
        assertTrue(replaced.name.startsWith("download_"))
        assertFalse(File(downloads.parentFile!!.parentFile, "escape.txt").exists())

        // Expected to fail because there is no comma separating the header from the payload.
        listener.onDownloadStart("data:text/plain", "", "", "", 0)
        awaitToast("Format data URL tidak valid")
    }

    @Test
    fun blobUrlsAreReadByThePageAndComeBackThroughTheBridge() {
        listener.onDownloadStart("blob:http://localhost/1234", "", "attachment; filename=\"it's.txt\"", "text/plain", 0)
        val script = await { shadowOf(webView).lastEvaluatedJavascript }
        // The URL and the other values are written into the script as double-quoted literals with
        // escaped slashes, so the apostrophe in the file name keeps the script intact.
        assertTrue(script.contains("""xhr.open('GET', "blob:http:\/\/localhost\/1234", true)"""))
        assertTrue(script.contains("""window.AndroidApp.onBlobReceived(reader.result, "text\/plain", "it's.txt")"""))

        // Calls the callback the page script would make and expects the file saved under the given
        // name.
        bridge.onBlobReceived("data:text/plain;base64,aGk=", "text/plain", "blob.txt")
        assertEquals(File(downloads, "blob.txt"), awaitSharedFile())

        // A failure reported by the page is expected in a toast after a fixed prefix.
        bridge.onDownloadFailed("Gagal memproses URL blob.")
        awaitToast("Unduhan gagal: Gagal memproses URL blob.")
    }

    @Test
    fun otherSchemesAreRefused() {
        // The toast is read without await, so the refusal must be shown before onDownloadStart
        // returns.
        listener.onDownloadStart("ftp://localhost/file.txt", "", "", "", 0)
        assertEquals("Tipe URL tidak didukung untuk unduhan: ftp://localhost/file.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun triggerDownloadUsesTheActivitysWebView() {
        // The script must run in the activity's own WebView, the one the lambda in MainActivity
        // supplies.
        bridge.triggerDownload("blob:http://localhost/5678", "page.txt", "text/plain")
        assertTrue(await { shadowOf(webView).lastEvaluatedJavascript }.contains("""'GET', "blob:http:\/\/localhost\/5678""""))
    }

    @Test
    fun tellsThePageWhoInstalledTheApp() {
        // With no install source set, Robolectric reports no installer, so the expected answers
        // are false and "unknown".
        assertFalse(bridge.isPlayStore())
        assertEquals("unknown", bridge.getInstallerName())
        val packageManager = shadowOf(activity.packageManager)
        // Per these assertions, only com.android.vending counts as the Play Store.
        packageManager.setInstallSourceInfo(activity.packageName, "com.other.store", "com.other.store")
        assertFalse(bridge.isPlayStore())
        assertEquals("com.other.store", bridge.getInstallerName())
        packageManager.setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        assertTrue(bridge.isPlayStore())
        assertEquals("com.android.vending", bridge.getInstallerName())
    }
}
