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
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import org.junit.After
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

fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = mapOf<String, String>()
}

/** MainActivity as the README starts it; the caller plays the web engine's part through the WebView's clients. */
class Screen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val views = all(activity.window.decorView)
    val webView = views.filterIsInstance<WebView>().first()
    val client = webView.webViewClient
    val chrome = webView.webChromeClient!!
    private val root = views.filterIsInstance<ViewRootForTest>().first()

    private fun all(view: View): List<View> =
        listOf(view) + (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { all((view as ViewGroup).getChildAt(it)) }

    private fun nodes(node: SemanticsNode = root.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString()

    fun texts(): List<String> {
        shadowOf(getMainLooper()).idle()
        // Robolectric draws nothing, and Compose lays out a moved node only when it draws.
        root.measureAndLayoutForTest()
        return nodes().mapNotNull { text(it) }
    }

    fun center(text: String) = texts().let { nodes().first { text(it) == text }.boundsInRoot.center }

    /** A finger put down on [text], moved by [dx], [dy] in ten steps and lifted. */
    fun touch(text: String, dx: Float = 0f, dy: Float = 0f) {
        val (x, y) = center(text)
        for (step in 0..11) {
            val action = if (step == 0) MotionEvent.ACTION_DOWN else if (step == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            val done = minOf(step, 10) / 10f
            root.view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10L, action, x + dx * done, y + dy * done, 0))
            if (action != MotionEvent.ACTION_MOVE) shadowOf(getMainLooper()).idle()
        }
    }

    fun load(url: String, failed: Boolean = false) {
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
    private val servers = mutableListOf<HttpServer>()
    private var hits = 0

    private fun serve(body: String, port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            hits++
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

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
        assertFalse(screen.client.shouldOverrideUrlLoading(screen.webView, request("http://127.0.0.1/a.pdf?page=2")))
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, request(link)))
        assertEquals("com.android.chrome", shadowOf(screen.activity).nextStartedActivity.`package`)
        shadowOf(screen.activity.application).checkActivities(true)
        screen.client.shouldOverrideUrlLoading(screen.webView, request(link))
        assertEquals("مرورگری برای دانلود یافت نشد", getTextOfLatestToast())
        shadowOf(screen.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), ResolveInfo())
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, request(link)))
        assertEquals(link, shadowOf(screen.activity).nextStartedActivity.dataString)
    }

    @Test
    fun lastReaderPageIsOfferedAfterRestart() {
        val readerPage = "http://127.0.0.1/readerPage.php?page=12"
        val first = Screen()
        first.load(readerPage)
        assertEquals(listOf<String>(), first.texts())
        first.load("http://127.0.0.1/")
        assertEquals(listOf("ادامه مطالعه"), first.texts())
        val second = Screen()
        second.touch("ادامه مطالعه")
        assertEquals(readerPage, shadowOf(second.webView).lastLoadedUrl)
    }

    @Test
    fun failedMainFrameShowsOfflineUntilTheNextLoad() {
        val screen = Screen()
        screen.client.onReceivedError(screen.webView, request("http://127.0.0.1/a.png", mainFrame = false), null)
        assertEquals(listOf<String>(), screen.texts())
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
        val site = serve("body {}")
        fun fetch(path: String, method: String = "GET") = screen.client
            .shouldInterceptRequest(screen.webView, request(site + path, method))?.data?.readBytes()?.decodeToString()
        fun age(path: String, hours: Long) = File(screen.activity.cacheDir, "tower_custom_cache/${(site + path).hashCode()}.meta")
            .writeText((System.currentTimeMillis() - hours * 3600_000).toString())

        assertEquals(listOf("body {}", "body {}", "body {}"), listOf(fetch("/a.css"), fetch("/a.css"), fetch("/Thumbnail.webp")))
        age("/a.css", 1)
        age("/Thumbnail.webp", 23)
        fetch("/a.css")
        fetch("/Thumbnail.webp")
        assertEquals(listOf(3, null, null), listOf(hits, fetch("/a.html"), fetch("/a.js", "POST")))
        stopServers()
        assertEquals("body {}", fetch("/a.css".also { age(it, 2) }))
    }

    @Test
    fun buttonFollowsTheFinger() {
        Screen().load("http://127.0.0.1/readerpage.php")
        val screen = Screen()
        val before = screen.center("ادامه مطالعه")
        screen.touch("ادامه مطالعه", 100f, 50f)
        val after = screen.center("ادامه مطالعه")
        assertTrue(after.x - before.x > 50 && after.y - before.y > 25)
    }

    @Test
    @Config(qualifiers = "fa")
    fun buttonFollowsTheFingerRightToLeft() = buttonFollowsTheFinger()

    @Test
    fun updateCheckShowsANewerReleaseOrTellsOfAFailure() {
        Screen()
        for (i in 1..100) if (getTextOfLatestToast() == null) Thread.sleep(50).also { shadowOf(getMainLooper()).idle() }
        assertEquals("بررسی به‌روزرسانی انجام نشد", getTextOfLatestToast())
        serve("""{"versionCode": 3, "versionName": "3.0", "downloadUrl": "http://127.0.0.1/a.apk", "releaseNotes": "تازه"}""",
            Uri.parse(BuildConfig.UPDATE_URL).port)
        val screen = Screen()
        for (i in 1..100) if (screen.texts().isEmpty()) Thread.sleep(50)
        assertEquals(listOf("نسخهٔ جدید 3.0", "تازه", "دانلود"), screen.texts())
        screen.touch("دانلود")
        assertEquals("http://127.0.0.1/a.apk", shadowOf(screen.activity).nextStartedActivity.dataString)
    }

    @Test
    fun onlyUsableNewerReleasesAreNotified() {
        val results = mutableListOf<String>()
        for (body in listOf("""{"versionCode": 2, "versionName": "2", "downloadUrl": "d", "releaseNotes": "n"}""",
                """{"versionCode": 3, "versionName": "3"}""", "<html>")) {
            checkForUpdate(serve(body), { name, _, _ -> results += name }, { results += "failed" })
        }
        assertEquals(listOf("failed", "failed"), results)
    }
}
