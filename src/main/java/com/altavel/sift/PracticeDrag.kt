/*
 * Turns a drag into a swipe answer: each move adds its pixel delta to a running total that the
 * card offset snaps to, and on release that total, in dp, either calls answer with the direction
 * or animates the card back to zero.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/** Moves the card with the finger while nothing is picked; a release more
 * than 80 dp out in a known direction answers that direction, anything else
 * springs back. */
internal suspend fun PointerInputScope.detectPracticeDrag(
    density: Float,
    scope: CoroutineScope,
    picked: MutableState<String?>,
    drag: Animatable<Offset, AnimationVector2D>,
    answer: (String) -> Unit,
) {
    // Pixel sum for the current gesture, reset on each drag start.
    var total = Offset.Zero
    detectDragGestures(
        onDragStart = { total = Offset.Zero },
        onDragEnd = {
            val d = total / density
            val dir = dirFor(d.x, d.y)
            if (picked.value == null && max(abs(d.x), abs(d.y)) > 80 && dir != null) {
                answer(dir)
            } else {
                // Launched in scope because the drag callbacks cannot suspend.
                scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
            }
        },
        onDragCancel = { scope.launch { drag.animateTo(Offset.Zero, tween(180)) } },
    ) { change, delta ->
        change.consume()
        // While a pick is shown, moves are consumed but the card stays put.
        if (picked.value == null) {
            total += delta
            // Offset stays in pixels; only the release threshold uses dp.
            scope.launch { drag.snapTo(total) }
        }
    }
}
