package com.example

fun reportCheckFailedAgain(onCheckFailed: () -> Unit) {
    // The callback runs once, synchronously, on the caller's thread.
    onCheckFailed()
}
