/*
 * Screen starts MainActivity under Robolectric and walks the view tree to find the WebView, its
 * two clients and the Compose root. Tests can then call the client callbacks in the order a web
 * engine would, read every visible text from the semantics tree, or send touches. A local
 * HttpServer answers every path with the body field and counts requests in hits, serving both
 * assets and the update check. Shared preferences persist across Screens within one test, so a
 * second Screen sees a page saved by the first.
 */
package com.example

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File
import java.net.InetSocketAddress

/**
 * Only url, method and mainFrame vary; mainFrame false stands for a subresource such as an image.
 */
fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = mapOf<String, String>()
}

/** MainActivity as the README starts it; the caller plays the web engine. */
class Screen {
    /**
     * setup() runs create, start and resume, so the content and the update thread have started.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun views(view: View): List<View> =
        listOf(view) + (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { views((view as ViewGroup).getChildAt(it)) }
    private val views = views(activity.window.decorView)
    val webView = views.filterIsInstance<WebView>().first()
    val client = webView.webViewClient
    val chrome = webView.webChromeClient!!
    private val root = views.filterIsInstance<ViewRootForTest>().first()
    /**
     * Unmerged, so each BasicText keeps its own node with its own text.
     */
    private fun nodes(node: SemanticsNode = root.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }
    private fun text(node: SemanticsNode) = node.config.getOrNull(Text)?.joinToString()

    fun texts(): List<String> {
        // Idling runs posted work, such as runOnUiThread results and recomposition, before
        // reading.
        shadowOf(getMainLooper()).idle()
        // Robolectric draws nothing, and Compose lays out a moved node only when it draws.
        root.measureAndLayoutForTest()
        return nodes().mapNotNull { text(it) }
    }

    /**
     * Centre in root pixels; first throws if no node has exactly this text.
     */
    fun center(text: String) = texts().let { nodes().first { text(it) == text }.boundsInRoot.center }

    /**
     * Sends DOWN, ten MOVEs each a tenth further, then UP at the full offset, 10 ms apart: with dx
     * 100, step 3 is at x+30 and steps 10 and 11 are at x+100. Zero offsets make a tap.
     */
    fun touch(text: String, dx: Float = 0f, dy: Float = 0f) {
        val (x, y) = center(text)
        for (step in 0..11) {
            val action = if (step == 0) MotionEvent.ACTION_DOWN else if (step == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            val done = minOf(step, 10) / 10f
            root.view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10L, action, x + dx * done, y + dy * done, 0))
            if (action != MotionEvent.ACTION_MOVE) shadowOf(getMainLooper()).idle()
        }
    }

    /**
     * True when the client handles the URL itself instead of letting the WebView load it.
     */
    fun open(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    /**
     * Calls the callbacks in engine order: start, an optional error, progress 100, finish; -2 is
     * WebViewClient.ERROR_HOST_LOOKUP.
     */
    fun load(url: String, failed: Boolean = false) {
        webView.loadUrl(url)
        client.onPageStarted(webView, url, null)
        if (failed) client.onReceivedError(webView, request(url), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        chrome.onProgressChanged(webView, 100)
        client.onPageFinished(webView, url)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * hits counts requests reaching serve; body is what every request gets, and it is changed
     * between phases of a test.
     */
    private var hits = 0
    private var body = ""

    /**
     * Port 0 picks a free port; a response length of 0 sends the body chunked, whatever its size.
     */
    private fun serve(port: Int = 0) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            hits++
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    @Test
    fun startLoadsSiteAndPullReloads() {
        val screen = Screen()
        assertEquals(BuildConfig.SITE_URL, shadowOf(screen.webView).lastLoadedUrl)
        // Robolectric draws no spinner, whose animation's end calls the listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(screen.webView.parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(screen.webView).reloadInvocations)
    }

    @Test
    fun downloadLinksLeaveTheAppThroughChromeAnyViewerOrAToast() {
        val screen = Screen()
        val link = "http://127.0.0.1/download/a.PDF"
        // A .pdf path carrying a query is left to the WebView.
        assertFalse(screen.open("http://127.0.0.1/a.pdf?page=2"))
        assertTrue(screen.open(link))
        assertEquals("com.android.chrome", shadowOf(screen.activity).nextStartedActivity.`package`)
        // From here, starting an activity that nothing resolves fails, and Chrome does not
        // resolve, so the test expects a toast instead.
        shadowOf(screen.activity.application).checkActivities(true)
        assertTrue(screen.open(link))
        assertEquals("مرورگری برای دانلود یافت نشد", getTextOfLatestToast())
        // Registering a viewer for the plain VIEW intent lets the link open without a package.
        shadowOf(screen.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), ResolveInfo())
        screen.open(link)
        assertEquals(link, shadowOf(screen.activity).nextStartedActivity.dataString)
    }

    @Test
    fun lastReaderPageIsOfferedAfterRestart() {
        val first = Screen()
        first.load("http://127.0.0.1/readerPage.php?page=12")
        // Empty, because the saved page is the one on screen.
        assertEquals(listOf<String>(), first.texts())
        first.load("http://127.0.0.1/")
        // A new activity in the same test reads the page saved by the first and offers it.
        val second = Screen()
        second.touch("ادامه مطالعه")
        assertEquals("http://127.0.0.1/readerPage.php?page=12", shadowOf(second.webView).lastLoadedUrl)
    }

    @Test
    fun failedMainFrameShowsOfflineUntilTheNextLoad() {
        val screen = Screen()
        // A subresource error with no error object must not show the offline panel.
        screen.client.onReceivedError(screen.webView, request("http://127.0.0.1/a.png", mainFrame = false), null)
        assertEquals(listOf<String>(), screen.texts())
        // A failed main frame shows the panel; its retry reloads once, and the next good load
        // clears it.
        screen.load("http://127.0.0.1/", failed = true)
        screen.touch("تلاش دوباره")
        assertEquals(1, shadowOf(screen.webView).reloadInvocations)
        screen.load("http://127.0.0.1/")
        assertEquals(listOf<String>(), screen.texts())
    }

    @Test
    fun progressShowsWhileLoadingAndHidesAtTheEnd() {
        val screen = Screen()
        val swipeRefreshLayout = screen.webView.parent as SwipeRefreshLayout
        // The chrome client is expected to stop the spinner when progress reaches 100.
        swipeRefreshLayout.isRefreshing = true
        screen.client.onPageStarted(screen.webView, "http://127.0.0.1/", null)
        screen.chrome.onProgressChanged(screen.webView, 40)
        assertEquals(listOf("در حال بارگذاری 40٪"), screen.texts())
        screen.chrome.onProgressChanged(screen.webView, 100)
        assertEquals(listOf<String>(), screen.texts())
        assertFalse(swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun assetsAreCachedForTheirTimeAndServedStaleOffline() {
        val screen = Screen()
        body = "body {}"
        val server = serve()
        val site = "http://127.0.0.1:${server.address.port}"
        // Null means the client let the WebView fetch the resource itself.
        fun fetch(path: String, method: String = "GET") = screen.client
            .shouldInterceptRequest(screen.webView, request(site + path, method))?.data?.readBytes()?.decodeToString()
        // Backdates the stored fetch time of a cached URL by the given hours; the file name is the
        // String hashCode of the full URL.
        fun age(path: String, hours: Long) = File(screen.activity.cacheDir, "tower_custom_cache/${(site + path).hashCode()}.meta")
            .writeText((System.currentTimeMillis() - hours * 3600_000).toString())

        assertEquals(listOf("body {}", "body {}", "body {}"), listOf(fetch("/a.css"), fetch("/a.css"), fetch("/Thumbnail.webp")))
        age("/a.css", 1)
        age("/Thumbnail.webp", 23)
        fetch("/a.css")
        fetch("/Thumbnail.webp")
        // hits is read before the two null fetches run, so it counts only the five asset fetches
        // above; HTML and a POST are not intercepted.
        assertEquals(listOf(3, null, null), listOf(hits, fetch("/a.html"), fetch("/a.js", "POST")))
        server.stop(0)
        // also backdates a.css by two hours before fetch runs; with the server stopped, the stale
        // copy is still served.
        assertEquals("body {}", fetch("/a.css".also { age(it, 2) }))
    }

    @Test
    fun buttonFollowsTheFinger() {
        // The lowercase readerpage.php is saved too, so the second Screen offers the button.
        Screen().load("http://127.0.0.1/readerpage.php")
        val screen = Screen()
        val before = screen.center("ادامه مطالعه")
        screen.touch("ادامه مطالعه", 100f, 50f)
        val after = screen.center("ادامه مطالعه")
        // The button must cover more than half of the 100 by 50 px finger travel.
        assertTrue(after.x - before.x > 50 && after.y - before.y > 25)
    }

    /**
     * The same drag under the fa locale, where layout runs right to left; the button must still
     * move right and down.
     */
    @Test
    @Config(qualifiers = "fa")
    fun buttonFollowsTheFingerRightToLeft() = buttonFollowsTheFinger()

    @Test
    fun updateCheckShowsANewerReleaseOrTellsOfAFailure() {
        // Listens on the port of UPDATE_URL so the activity's check reaches this server.
        val server = serve(Uri.parse(BuildConfig.UPDATE_URL).port)
        // Without downloadUrl and releaseNotes, this release is expected to end in the failure
        // toast.
        body = """{"versionCode": 3, "versionName": "3.0"}"""
        Screen()
        // Waits up to 5 s, idling the looper so runOnUiThread posts are delivered.
        for (i in 1..100) if (getTextOfLatestToast() == null) Thread.sleep(50).also { shadowOf(getMainLooper()).idle() }
        assertEquals("بررسی به‌روزرسانی انجام نشد", getTextOfLatestToast())
        body = """{"versionCode": 3, "versionName": "3.0", "downloadUrl": "http://a.apk", "releaseNotes": "تازه"}"""
        val screen = Screen()
        for (i in 1..100) if (screen.texts().isEmpty()) Thread.sleep(50)
        server.stop(0)
        assertEquals(listOf("نسخهٔ جدید 3.0", "تازه", "دانلود"), screen.texts())
        screen.touch("دانلود")
        // Tapping the download button starts a VIEW intent for downloadUrl.
        assertEquals("http://a.apk", shadowOf(screen.activity).nextStartedActivity.dataString)
    }
}
