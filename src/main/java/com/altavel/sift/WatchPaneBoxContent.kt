/*
 * Fits a video frame to the largest box with the video's aspect ratio inside the constraints, then
 * stacks the VideoView, a detection canvas and swipe feedback inside it. Detection and tap
 * coordinates are fractions of the frame, so scaling them by the canvas size keeps the drawing
 * aligned with the picture. The canvas moves with the drag animatable and hands its pointer input
 * to pointerHandler along with the shared state holders; Compose restarts that input block when
 * phase, ident, choosing or vid change. A Correct or Wrong label appears once the horizontal drag
 * passes 20 dp.
 */
package com.altavel.sift

import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

// Content of the watch pane's BoxWithConstraints: the video, its detection overlay and the
// swipe feedback.
internal class WatchPaneBoxContent(
    private val videoWidth: MutableIntState, private val videoHeight: MutableIntState, private val view: VideoView,
    private val drag: Animatable<Offset, AnimationVector2D>,
    private val v: VideoStore, private val scope: CoroutineScope, private val density: Float, private val store: Store,
    private val measurer: TextMeasurer,
    private val playing: MutableState<Boolean>, private val ended: MutableState<Boolean>, private val duration: MutableLongState,
) {
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
                        // Width and height read as 0 until known; in that case s stays 0 and the
                        // frame falls back to the whole area.
                        val vw = videoWidth.intValue
                        val vh = videoHeight.intValue
                        val maxW = boxWithConstraints.maxWidth
                        val maxH = boxWithConstraints.maxHeight
                        // Scale to fit while preserving the natural aspect ratio: the largest
                        // video-ratio frame that fits inside the maxW x maxH available.
                        val s = if (vw > 0 && vh > 0) minOf(maxW.value / vw, maxH.value / vh) else 0f
                        // Example: 1920x1080 video in 360x640 dp gives s = min(0.1875, 0.593) =
                        // 0.1875, so the frame is 360 x 202.5 dp.
                        val fw = (vw * s).dp
                        val fh = (vh * s).dp
                        // Falls back to the full area while the video size is unknown.
                        Box(Modifier.size(if (s > 0f) fw else maxW, if (s > 0f) fh else maxH), contentAlignment = Alignment.TopStart) {
                        // The frame has the video's aspect ratio, so the VideoView fills it and
                        // the overlays line up with the picture.
                        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
                        // Swipe gestures plus the drawn detection overlay.
                        Canvas(Modifier.fillMaxSize().graphicsLayer {
                                    // Only the canvas is translated, so the overlay slides with
                                    // the finger while the video stays in place.
                                    translationX = drag.value.x
                                    translationY = drag.value.y
                                }
                                .pointerInput(v.phase, v.ident, v.choosing, v.vid) { watchPaneGestures(v, scope, density, store, view, drag, playing, ended, duration, videoWidth, videoHeight) }) {
                            // Converts 2.5 dp to pixels with the draw scope's density, so the box
                            // line keeps its thickness on any screen.
                            val stroke = Dp(2.5f).toPx()
                            // Detected object (mask, box, label), then the tap ring.
                            val ident = if (v.phase == VPhase.Scan) v.confirmed else v.ident
                            // Elements 0 to 3 are read as left, top, width and height fractions,
                            // so a box of any other length draws nothing.
                            if (ident != null && ident.box.size == 4) {
                                // While scanning, the confirmed detection is drawn in Pal.ok; in
                                // other phases the current ident uses a fixed hex accent.
                                val accent = if (v.phase == VPhase.Scan) Pal.ok else Pal.hex("00e5ff")
                                // A polygon needs at least three points to enclose an area; with
                                // fewer, only the box is drawn.
                                ident.polygon?.takeIf { it.size >= 3 }?.let { pts ->
                                    val path = Path()
                                    pts.forEachIndexed { i, p ->
                                        val o = Offset(p[0].toFloat() * size.width, p[1].toFloat() * size.height)
                                        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                                    }
                                    // Closing joins the last point to the first, so the fill and
                                    // outline form one shape.
                                    path.close()
                                    // Filled mask plus an outline.
                                    drawPath(path, color = accent.copy(alpha = 0.28f))
                                    // The outline uses two thirds of the box stroke, about 1.67
                                    // dp.
                                    drawPath(path, color = accent, style = Stroke(stroke / 1.5f))
                                }
                                // The top-left corner and size are both fractions scaled by the
                                // canvas, so the box follows the picture as the frame is resized.
                                val bb = Offset(ident.box[0].toFloat() * size.width, ident.box[1].toFloat() * size.height)
                                val bsz = Size(ident.box[2].toFloat() * size.width, ident.box[3].toFloat() * size.height)
                                drawRect(accent, topLeft = bb, size = bsz, style = Stroke(stroke))
                                if (ident.cls.isNotEmpty()) {
                                    val label = measurer.measure(ident.cls, TextStyle(color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold))
                                    // The label sits 4 px above the box and is clamped at 0: with
                                    // bb.y = 10 and a 20 px label, 10 - 20 - 4 = -14 becomes 0,
                                    // overlapping the box instead of leaving the canvas.
                                    val ly = maxOf(0f, bb.y - label.size.height - 4f)
                                    // The background adds 12 px of width and 4 px of height;
                                    // drawing the text 6 px and 2 px in centres it.
                                    drawRect(accent, topLeft = Offset(bb.x, ly), size = Size(label.size.width + 12f, label.size.height + 4f))
                                    drawText(label, topLeft = Offset(bb.x + 6f, ly + 2f))
                                }
                            }
                            // Ring at the tapped point, except while scanning.
                            v.touch?.let { (tcx, tcy) ->
                                if (v.phase != VPhase.Scan) {
                                    // The tap point is also stored as fractions and scaled the
                                    // same way as the detection.
                                    val cx = tcx.toFloat() * size.width
                                    val cy = tcy.toFloat() * size.height
                                    // A 9 dp white ring around a filled 4 dp dot in Pal.bad marks
                                    // the tap.
                                    drawCircle(Color.White, radius = Dp(9f).toPx(), center = Offset(cx, cy), style = Stroke(Dp(2f).toPx()))
                                    drawCircle(Pal.bad, radius = Dp(4f).toPx(), center = Offset(cx, cy))
                                }
                            }
                        }
                        // Swipe feedback inside the video frame.
                        val dx = drag.value.x / density
                        // Drag values are pixels, so dividing by density gives dp; the label
                        // appears only beyond 20 dp in either direction.
                        if (abs(dx) > 20f) {
                            // A drag to the right reads as Correct and a drag to the left as
                            // Wrong.
                            val right = dx > 0
                            Text(if (right) "Correct" else "Wrong",
                                modifier = Modifier.align(Alignment.TopCenter).padding(top = 14.dp)
                                    .border(2.dp, if (right) Pal.ok else Pal.bad, RoundedCornerShape(10.dp))
                                    .padding(horizontal = 16.dp, vertical = 4.dp),
                                color = if (right) Pal.ok else Pal.bad, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        }
                        }
    }
}
