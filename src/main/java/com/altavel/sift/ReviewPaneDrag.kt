/*
 * Follows one drag on the review pane and snaps the shared offset to the running pixel total. On
 * release it either flings the pane aside and reviews the frame, or animates the pane back to
 * zero.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.reviewPaneDrag(
        scope: CoroutineScope,
        density: Float,
        v: VideoStore,
        drag: Animatable<Offset, AnimationVector2D>,
): Unit {
    awaitFirstDown()
    var total = Offset.Zero
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        if (change == null || !change.pressed) break
        total += change.position - change.previousPosition
        change.consume()
        // snapTo suspends, so each update is launched and the pointer loop does not wait on it.
        scope.launch { drag.snapTo(total) }
    }
    // On release, a mostly horizontal swipe beyond 80dp reviews the frame; otherwise snap back.
    val x = total.x / density
    if (abs(x) > 80f && abs(total.x) > abs(total.y) && !v.busy) {
        scope.launch { drag.animateTo(Offset(total.x * 4, total.y), tween(160)) }
        // A rightward swipe passes true and a leftward one passes false.
        v.reviewFrame(x > 0f)
    } else {
        scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
    }
}
