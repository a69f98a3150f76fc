/*
 * Interprets touches on the video pane as either a drag or a tap. While an identification is shown
 * and no choice is open, a drag moves the card through the shared drag animatable. On release, a
 * mostly horizontal drag over 80dp confirms or rejects the identification. A tap pauses playback
 * and asks the video store to identify whatever is at the touched point and time.
 */
package com.altavel.sift

import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.watchPaneGestures(
    videoStore: VideoStore,
    scope: CoroutineScope,
    density: Float,
    store: Store,
    view: VideoView,
    drag: Animatable<Offset, AnimationVector2D>,
    playing: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    dur: MutableLongState,
    vw: MutableIntState,
    vh: MutableIntState
) {
    awaitEachGesture {
        val first = awaitFirstDown()
        var total = Offset.Zero
        var dragging = false
        do {
            val event = awaitPointerEvent()
            // Only the first pointer is followed; the gesture ends once it lifts or drops out of
            // the event.
            val tracked = event.changes.firstOrNull { it.id == first.id }
            if (tracked == null || !tracked.pressed) break
            total += tracked.position - tracked.previousPosition
            // The 8dp threshold separates a tap from a drag.
            if (!dragging && total.getDistance() > 8.dp.toPx()) dragging = true
            if (dragging && videoStore.phase == VPhase.Identify && !videoStore.choosing && videoStore.ident != null) {
                tracked.consume()
                // Each move snaps the card to the running total in a separate coroutine, since
                // snapTo suspends.
                scope.launch { drag.snapTo(total) }
            }
        } while (true)

        if (dragging) {
            // Dividing by density turns pixels into dp: at density 2.0, a 200px swipe gives dx
            // 100, past the 80 threshold.
            val dx = total.x / density
            // A mostly horizontal swipe of more than 80dp: right confirms, left rejects
            if (videoStore.phase == VPhase.Identify && !videoStore.choosing && videoStore.ident != null &&
                abs(dx) > 80f && abs(total.x) > abs(total.y)
            ) {
                if (dx > 0) videoStore.confirm() else videoStore.reject()
            }
            // The card animates back to the origin whether or not the swipe counted.
            scope.launch { drag.animateTo(Offset.Zero) }
        } else {
            val identifiable = videoStore.phase == VPhase.Watch ||
                (videoStore.phase == VPhase.Identify && (videoStore.choosing || videoStore.ident == null))
            if (identifiable) {
                if (videoStore.vid == null) {
                    store.message = "Still reading the video"
                    // This return ends only the current gesture; the next touch starts a new one.
                    return@awaitEachGesture
                }
                view.pause()
                playing.value = false
                val point = first.position
                // After playback has ended, the time is taken 40 ms before the duration, floored
                // at zero; a duration of 5000 gives 4960.
                val time = if (ended.value) max(0L, dur.longValue - 40) else view.currentPosition.toLong()
                // The point is sent as a fraction of the pane, clamped to 0..1: x 540 on a
                // 1080-wide pane gives 0.5.
                videoStore.identify(
                    time,
                    (point.x / size.width).toDouble().coerceIn(0.0, 1.0),
                    (point.y / size.height).toDouble().coerceIn(0.0, 1.0),
                    vw.intValue,
                    vh.intValue
                )
            }
        }
    }
}
