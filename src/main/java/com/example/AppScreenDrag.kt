/*
 * Turns drag gestures into accumulated X and Y offsets held in caller-owned states, and consumes
 * each pointer change so no other gesture detector also acts on it.
 */
package com.example

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.LayoutDirection

suspend fun PointerInputScope.detectAppScreenDrag(
    layoutDirection: LayoutDirection,
    offsetXState: MutableState<Float>,
    offsetYState: MutableState<Float>
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // In RTL layouts the horizontal drag amount is inverted.
        val isRtl = layoutDirection == LayoutDirection.Rtl
        // Example: in RTL a rightward drag of 10 px moves offset X from 50 to 40.
        offsetXState.value = if (isRtl) {
            offsetXState.value - dragAmount.x
        } else {
            offsetXState.value + dragAmount.x
        }
        offsetYState.value = offsetYState.value + dragAmount.y
    }
}
