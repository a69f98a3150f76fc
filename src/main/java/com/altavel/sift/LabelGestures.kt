/*
 * Turns pointer events on the label screen into zoom, pan, card-drag and double-tap actions by
 * writing into state the caller owns. Within each gesture, two or more fingers drive zoom and pan
 * until release, while one finger past an 8 dp slop either pans a zoomed photo or moves the card.
 * On release, a far enough drag goes to commit, a shorter one animates the card back, and a tap is
 * checked against lastTap for a double tap.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Label-screen gestures: pinch/pan to zoom, drag-to-label to categorise, and
 * double-tap to toggle the zoom. Does nothing while editing. */
suspend fun PointerInputScope.labelGestures(
    editing: Boolean,
    scope: CoroutineScope,
    store: Store,
    density: Float,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    drag: Animatable<Offset, AnimationVector2D>,
    flying: MutableState<Boolean>,
    haptic: HapticFeedback,
    card: Card,
    lastTap: MutableLongState,
) {
    // Returning before awaitEachGesture means no events are read or consumed while editing.
    if (editing) return
    awaitEachGesture {
        // requireUnconsumed = false lets a down that was already consumed still start a gesture.
        awaitFirstDown(requireUnconsumed = false)
        var dragging = false; var multi = false
        var total = Offset.Zero; val slop = 8.dp.toPx()
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) break
            if (pressed.size >= 2) {
                // Pinch to zoom (1x-12x), pan the zoomed photo, and consume so it
                // doesn't also trigger a label drag. Reset when returning to 1x.
                zoom.floatValue = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 12f)
                // Example: a pinch ratio of 1.5 at zoom 2 gives 3, and 12 stays capped; back at 1x
                // the pan resets so the photo recentres.
                pan.value = if (zoom.floatValue > 1f) pan.value + event.calculatePan() else Offset.Zero
                scope.launch { drag.snapTo(Offset.Zero) }
                event.changes.forEach { it.consume() }
                // Stays true for the rest of the gesture, so dropping back to one finger never
                // starts a drag.
                multi = true
            } else if (!multi) {
                val change = pressed[0]
                val delta = change.position - change.previousPosition
                total += delta
                // total sums every move since the down, so small steps add up to pass the slop.
                if (!dragging && total.getDistance() > slop) dragging = true
                if (dragging) {
                    change.consume()
                    if (zoom.floatValue > 1.01f) {
                        // Zoomed in: the drag pans the photo, not a label throw.
                        pan.value += delta
                    } else if (store.card != null && !store.busy && !flying.value) {
                        // Snapping to total rather than delta makes the card follow the finger's
                        // whole offset from the down point.
                        scope.launch { drag.snapTo(total) }
                    }
                }
            }
        }
        when {
            multi -> Unit // keep the zoomed view as-is when pinching ends
            dragging -> {
                // Rechecked at release, since any of these may have changed during the drag; if
                // one holds, nothing is committed or animated back.
                if (zoom.floatValue > 1.01f || store.card == null || store.busy || flying.value) return@awaitEachGesture
                // Dividing by density turns pixels into dp, so 240 px at density 3 is 80 dp, which
                // is not past the threshold.
                val dx = total.x / density; val dy = total.y / density
                val dir = dirFor(dx, dy)
                // Far enough in a labelled direction commits; otherwise the card springs back.
                if (max(abs(dx), abs(dy)) > 80 && dir != null)
                    commit(haptic, scope, store, drag, flying, card, zoom, pan, store.actionFor(dir), total)
                else scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
            }
            else -> {
                // A single tap. Two in quick succession toggle zoom (1x ↔ 2.5x).
                val now = System.currentTimeMillis()
                // Resetting lastTap to 0 keeps a third quick tap from toggling again.
                if (now - lastTap.longValue < 300) {
                    lastTap.longValue = 0L
                    if (zoom.floatValue > 1f) { zoom.floatValue = 1f; pan.value = Offset.Zero } else zoom.floatValue = 2.5f
                } else lastTap.longValue = now
            }
        }
    }
}

/** Records [verdict] for the card, as LabelScreen's own commit does: "wrong" springs the card back,
 *  any other verdict flies it out along [d] and resets once the store has answered. */
fun commit(
    haptic: HapticFeedback, scope: CoroutineScope, store: Store, drag: Animatable<Offset, AnimationVector2D>,
    flying: MutableState<Boolean>, card: Card, zoom: MutableFloatState, pan: MutableState<Offset>,
    verdict: String, d: Offset,
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    if (verdict == "wrong") {
        scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
        store.act(verdict)
        return
    }
    flying.value = true
    scope.launch { drag.animateTo(d * 4f, tween(180)) }
    scope.launch {
        store.act(verdict).join()
        if (flying.value && store.card?.uid == card.uid) {
            flying.value = false; drag.snapTo(Offset.Zero); zoom.floatValue = 1f; pan.value = Offset.Zero
        }
    }
}
