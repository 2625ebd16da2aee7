package com.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Not a test: the app's start for the README. Launches MainActivity, plays the web engine's part for the site and
 * for each link in -Dlinks (space-separated) by fetching the page, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val screen = Screen()
        val links = System.getProperty("links", "").split(" ").filter { it.isNotEmpty() }
        for (link in listOf(BuildConfig.SITE_URL) + links) {
            if (screen.client.shouldOverrideUrlLoading(screen.webView, request(link))) {
                println("opened outside: ${shadowOf(screen.activity).nextStartedActivity?.run { "$dataString in $`package`" }}")
                continue
            }
            screen.webView.loadUrl(link)
            val failed = try {
                (URL(link).openConnection() as HttpURLConnection).responseCode
                false
            } catch (e: IOException) {
                true
            }
            screen.load(link, failed)
            println("loaded: ${shadowOf(screen.webView).lastLoadedUrl}\nscreen: ${screen.texts()}")
        }
        Thread.sleep(1000)
        println("screen: ${screen.texts()}\ntoast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
