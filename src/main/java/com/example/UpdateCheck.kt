/*
 * Fetches a JSON release description with 4 s connect and read timeouts and compares its
 * versionCode with the app's own. A higher code passes versionName, downloadUrl and releaseNotes
 * on, and any network or parsing failure goes to reportCheckFailed. It blocks, so it is run off
 * the main thread.
 */
package com.example

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun checkForUpdate(
    updateUrl: String,
    onUpdateNeeded: (String, String, String) -> Unit,
    onCheckFailed: () -> Unit
) {
    val body = try {
        val connection = URL(updateUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.inputStream.bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        reportCheckFailed(onCheckFailed)
        return
    }
    try {
        val release = JSONObject(body)
        // An equal or lower code calls neither callback.
        if (release.getInt("versionCode") > BuildConfig.VERSION_CODE) {
            notifyUpdateNeeded(
                onUpdateNeeded,
                release.optString("versionName", null),
                release.optString("downloadUrl", null),
                release.optString("releaseNotes", null)
            )
        }
    } catch (e: Exception) {
        reportCheckFailed(onCheckFailed)
    }
}
