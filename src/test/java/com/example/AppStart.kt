/*
 * Each link the web client claims prints the intent it started. Any other link is loaded through
 * Screen, marked as failed when a direct HTTP request for it gets no response, and then the loaded
 * URL and visible texts are printed. The last print waits a second so the update check can land.
 */
package com.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.net.HttpURLConnection
import java.net.URL

/** The README's start, not a test: plays the web engine for the site and each link in -Dlinks. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val screen = Screen()
        for (link in listOf(BuildConfig.SITE_URL) + System.getProperty("links", "").split(" ").filter { it.isNotEmpty() }) {
            if (screen.open(link)) {
                println("opened outside: ${shadowOf(screen.activity).nextStartedActivity?.toUri(0)}")
            } else {
                screen.load(link, failed = runCatching { (URL(link).openConnection() as HttpURLConnection).responseCode }.isFailure)
                println("loaded: ${shadowOf(screen.webView).lastLoadedUrl}\nscreen: ${screen.texts()}")
            }
        }
        Thread.sleep(1000)
        println("screen: ${screen.texts()}\ntoast: ${getTextOfLatestToast()}")
    }
}
