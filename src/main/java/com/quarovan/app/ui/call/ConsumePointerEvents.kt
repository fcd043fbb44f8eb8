package com.quarovan.app.ui.call

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Consumes every pointer event so it does not reach handlers further up.
 */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns; the loop ends only when the coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
