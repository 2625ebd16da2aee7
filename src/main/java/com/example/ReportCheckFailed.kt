/*
 * Calls the supplied failure callback directly, with no further logic.
 */
package com.example

fun reportCheckFailed(onCheckFailed: () -> Unit) {
    onCheckFailed()
}
