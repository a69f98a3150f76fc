/*
 * Shows the current best frame from store.video for a keep-or-reject verdict. The header gives its
 * position and timestamp plus an undo button, the middle shows a draggable preview, and the bottom
 * panel has the score, per-criterion bars and verdict buttons. One Animatable offset links the
 * parts: the gesture loop moves it, the graphics layer turns it into shift and tilt, and the
 * overlay reads it to show Keep or Reject. Dragging past 18% of the width, or pressing a button,
 * calls reviewFrame with true for keep and false for reject.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.ReviewPane(store: Store) {
    val video = store.video
    // Renders nothing when current is outside results, for example when the list is empty.
    val frame = video.results.getOrNull(video.current) ?: return
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    // Remembered across recompositions so the gesture handler, the graphics layer and the label
    // all read the same offset.
    val drag = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Keyed on frame.uid, so each new frame starts centered even if the last drag ended
    // off-center.
    LaunchedEffect(frame.uid) { drag.snapTo(Offset.Zero) }

    Row(Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // current is zero-based, hence the +1; t is multiplied by 1000 before clock, so t = 2.5
        // becomes 2500.
        Text("Best frame ${video.current + 1} of ${video.results.size} · ${clock((frame.t * 1000).toLong())}",
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // Disabled on the first frame, where current is 0.
        TextButton(onClick = { video.undoFrame() }, enabled = video.current > 0) { Text("↶ Undo") }
    }

    // Frame preview reusing CardImage; dragging it sideways shows a Keep or Reject label
    Box(
        Modifier
            .weight(1f).fillMaxWidth()
            .clipToBounds()
            .pointerInput(frame.uid) {
                // Because pointerInput is keyed on frame.uid, this loop restarts with fresh state
                // for every frame.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val pointer = down.id
                    // The verdict threshold is 18% of this pixel width, so a 1000 px pane commits
                    // at 180 px of horizontal drag.
                    val width = size.width.toFloat()
                    var last = down.position
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first pointer is followed, and the loop ends once that pointer
                        // is absent or lifted.
                        val change = event.changes.firstOrNull { it.id == pointer } ?: break
                        if (!change.pressed) break
                        // snapTo suspends, so it is launched; each event adds its delta from the
                        // previous position to the running offset.
                        scope.launch {
                            drag.snapTo(drag.value + change.position - last)
                            if (abs(drag.value.x) > width * 0.18f) {
                                // A rightward drag (positive x) keeps the frame. The offset then
                                // snaps to zero, so continued dragging in the same gesture starts
                                // over.
                                video.reviewFrame(drag.value.x > 0)
                                drag.snapTo(Offset.Zero)
                            }
                        }
                        // Consuming the change stops other pointer handlers from acting on this
                        // drag.
                        change.consume()
                        last = change.position
                    }
                    // On release the preview springs back to center with a bounce; after a verdict
                    // it is already at zero.
                    scope.launch { drag.animateTo(Offset.Zero, spring(dampingRatio = Spring.DampingRatioMediumBouncy)) }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        val img = video.image
        if (img != null) {
            // Wraps the frame in a Card so CardImage can draw it; the name is the text after the
            // last slash of the uid, so "a/b/f12" gives "f12".
            val ghost = Card(frame.uid, frame.uid.substringAfterLast('/'), "video", video.vid ?: "",
                "best-frame", null, "new", frame.imageURL, null, frame.width, frame.height, frame.label,
                "boxes", "sift-video", null)
            Box(
                Modifier.fillMaxSize().graphicsLayer {
                    translationX = drag.value.x
                    translationY = drag.value.y
                    // Tilt grows with drag distance in dp: a 100 dp drag tilts the preview 4
                    // degrees.
                    rotationZ = drag.value.x / density / 25f
                },
                contentAlignment = Alignment.TopStart
            ) { CardImage(store, ghost, img, null, null, false) }
        } else {
            // Shown while video.image is still null.
            CircularProgressIndicator(color = Pal.dim)
        }
        // Despite the name, px holds dp; the label appears only beyond 20 dp either way.
        val px = drag.value.x / density
        if (abs(px) > 20) {
            val keep = px > 0
            Text(if (keep) "Keep" else "Reject",
                color = if (keep) Pal.ok else Pal.bad, fontWeight = FontWeight.Bold, fontSize = 24.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 14.dp)
                    .border(2.dp, if (keep) Pal.ok else Pal.bad, RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 4.dp))
        }
    }

    Column(Modifier.fillMaxWidth().background(Pal.panel).navigationBarsPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Score %.2f".format(frame.total), fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            Text(video.confirmed?.cls ?: "", color = Pal.dim)
        }
        // Scores are laid out two per row; with an odd count the last row holds one entry.
        for (pair in frame.scores.chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for ((key, v) in pair) {
                    // A criterion whose weight is not above zero draws its title and bar in the
                    // dim color.
                    val weight = video.setting("w_$key")
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(CRIT_TITLES[key] ?: key, color = if (weight > 0) Color.White else Pal.dim,
                            fontSize = 12.sp, modifier = Modifier.width(84.dp), maxLines = 1)
                        Box(Modifier.weight(1f).height(6.dp).background(Pal.line, RoundedCornerShape(3.dp))) {
                            // The fill fraction is clamped to 0..1, so out-of-range scores still
                            // draw an empty or full bar.
                            Box(Modifier.fillMaxWidth(v.toFloat().coerceIn(0f, 1f)).height(6.dp)
                                .background(if (weight > 0) Pal.acc else Pal.dim, RoundedCornerShape(3.dp)))
                        }
                        Text("%.2f".format(v), color = Pal.dim, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
                    }
                }
                // The spacer keeps a lone entry at half width, aligned with the rows above.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons are disabled while video.busy and run the same reviewFrame call as the
            // swipe.
            VerdictButton("← Reject", Pal.bad, !video.busy, Modifier.weight(1f)) { video.reviewFrame(false) }
            VerdictButton("Keep →", Pal.ok, !video.busy, Modifier.weight(1f)) { video.reviewFrame(true) }
        }
    }
}
