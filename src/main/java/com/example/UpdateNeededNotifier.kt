/*
 * Passes update details to the callback; any null argument throws before it runs.
 */
package com.example

fun notifyUpdateNeeded(
    onUpdateNeeded: (String, String, String) -> Unit,
    latestVersionName: String?,
    downloadUrl: String?,
    releaseNotes: String?
) {
    onUpdateNeeded(latestVersionName!!, downloadUrl!!, releaseNotes!!)
}
