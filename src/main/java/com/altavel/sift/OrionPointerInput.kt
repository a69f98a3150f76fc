/*
 * Turns pointer events into three gestures over caller-owned Compose state: a two-finger pinch and
 * pan that set zoom and pan, a one-finger drag that pans a zoomed view or moves the drag offset
 * toward a commitOrion commit, and a double tap that toggles zoom. Each gesture is classified
 * inside one event loop, then acted on when the last finger lifts. lastTap must outlive single
 * gestures for double taps to register.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.animation.core.tween
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Pinch-zoom/pan, drag-to-commit, and double-tap zoom toggle. */
internal suspend fun PointerInputScope.orionPointerInput(
    scope: CoroutineScope, store: Store, density: Float,
    zoom: MutableFloatState, pan: MutableState<Offset>,
    drag: Animatable<Offset, AnimationVector2D>, flying: MutableState<Boolean>,
    haptic: HapticFeedback, lastTap: MutableLongState,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets a gesture start even when a child already consumed the
        // down event.
        awaitFirstDown(requireUnconsumed = false)
        // Distance in pixels a single finger must travel before the gesture counts as a drag
        // rather than a tap.
        val slop = 8.dp.toPx()
        var totalDrag = Offset.Zero
        var multiTouch = false
        var dragging = false
        do {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            // The loop ends once every finger has lifted.
            if (pressed.isEmpty()) break
            if (pressed.size >= 2) {
                multiTouch = true
                // The scale factor multiplies in on each event, so zoom compounds, clamped to
                // 1–12×.
                zoom.floatValue = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 12f)
                // At 1× the view stays centered.
                pan.value = if (zoom.floatValue <= 1f) Offset.Zero else pan.value + event.calculatePan()
                // A pinch cancels any drag offset already shown.
                scope.launch { drag.snapTo(Offset.Zero) }
                event.changes.forEach { it.consume() }
                continue
            }
            // Once a second finger has touched, later one-finger events are ignored, so a pinch
            // never ends as a drag or tap.
            if (multiTouch) continue
            val change = pressed[0]
            val delta = change.position - change.previousPosition
            totalDrag += delta
            if (!dragging && totalDrag.getDistance() > slop) dragging = true
            if (!dragging) continue
            change.consume()
            if (zoom.floatValue > 1.01f) {
                // Pan the zoomed view.
                pan.value = pan.value + delta
            } else if (store.orionStarted && !flying.value) {
                // Let the drag offset follow the finger.
                scope.launch { drag.snapTo(totalDrag) }
            }
        } while (true)
        if (multiTouch) return@awaitEachGesture
        if (dragging) {
            // A drag that panned, or could not move the offset, just ends here.
            if (zoom.floatValue > 1.01f || !store.orionStarted || flying.value) return@awaitEachGesture
            // The threshold is in dp: at density 3, a 240px drag is 80dp, not above 80, so it
            // springs back.
            val dragDp = totalDrag / density
            val dir = dirFor(dragDp.x, dragDp.y)
            if (maxOf(abs(dragDp.x), abs(dragDp.y)) > 80f && dir != null) {
                commitOrion(store, haptic, scope, flying, drag, zoom, pan, dir, totalDrag)
            } else {
                scope.launch { drag.animateTo(Offset.Zero) }
            }
        } else {
            val now = System.currentTimeMillis()
            // Resetting lastTap to 0 makes a third quick tap start a new pair instead of toggling
            // again.
            if (now - lastTap.longValue < 300) {
                lastTap.longValue = 0L
                if (zoom.floatValue > 1f) { zoom.floatValue = 1f; pan.value = Offset.Zero } else zoom.floatValue = 2.5f
            } else {
                lastTap.longValue = now
            }
        }
    }
}

/** Records the swipe for [dir] and flies the card out along [d], as OrionScreen's own commit does. */
internal fun commitOrion(
    store: Store, haptic: HapticFeedback, scope: CoroutineScope, flying: MutableState<Boolean>,
    drag: Animatable<Offset, AnimationVector2D>, zoom: MutableFloatState, pan: MutableState<Offset>,
    dir: String, d: Offset,
) {
    if (store.orionCurrent == null || flying.value) return
    val v = store.actionFor(dir)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    flying.value = true
    scope.launch {
        drag.animateTo(d * 4f, tween(180))
        store.orionSwipe(v)
        flying.value = false; drag.snapTo(Offset.Zero); zoom.floatValue = 1f; pan.value = Offset.Zero
    }
}
