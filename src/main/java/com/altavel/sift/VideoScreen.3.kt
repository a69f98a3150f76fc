/*
 * Builds the video screen from a Store: a top bar with Back and sometimes Delete, the preview
 * pane, a button for adding subjects, an upload or streaming status line and an optional message,
 * with every tap handed to a Store method. WatchPane keeps one platform VideoView inside
 * remembered Compose state. The player's listeners and the controls write size, duration, position
 * and play state into that state, which in turn sets the aspect ratio, the slider and the Play or
 * Pause label. previewGesture reads raw pointer events and splits them into a pinch, which is sent
 * to the store as zoom and pan, or a quick one-finger tap, which toggles playback.
 */
package com.altavel.sift

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** Whole megabytes only. */
private fun mb(bytes: Long): String = "${bytes / 1_048_576} MB"

/**
 * The message is the first case that matches, in order, so loading hides an error and both hide
 * the fail-streak hint. For example, failStreak 8 with no error shows the describe prompt, while 7
 * shows no message row.
 */
@Composable
fun VideoScreen(store: Store) {
    val video = store.video
    val pod = podWithDetection(store.pod)

    // Preparing and error reads stay here; neither of those has a
    // dedicated readout elsewhere.
    val show = when {
        video.preparing -> "Loading video..."
        video.error != null -> video.error
        // After eight failed finds, ask for a description instead.
        store.failStreak >= 8 -> "Nothing will track. Describe the subject"
        else -> null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Pal.ink)
            .systemBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("◀ Back", color = Pal.acc,
                modifier = Modifier.clickable { store.backToGrid() }.padding(10.dp))
            Spacer(Modifier.weight(1f))
            // Delete sits beside Back.
            if (video.onServer && video.videoId != null &&
                video.phase != VPhase.Export && video.phase != VPhase.ExportResult) {
                // Delete needs a video on the server with an id, and it is hidden during the
                // Export and ExportResult phases.
                Text("Delete", color = Pal.no,
                    modifier = Modifier
                        .clickable { store.requestDeleteVideo(video.videoId) }
                        .padding(10.dp))
            }
        }

        PreviewPane(store)

        // Multi Subject sits apart from the text so its ask can look like a
        // button. Only shown where naming a subject is possible, which is not
        // before the video has a frame to anchor one to.
        if ((video.phase == VPhase.Identify || video.phase == VPhase.FrameSelect)
            && !video.preparing && video.error == null
        ) {
            val count = pod.subjects.size
            // With two subjects the label reads "Another thing to Sift · 2 so far +", and with
            // none it reads "Sift several things +".
            val label = if (count > 0) {
                "Another thing to Sift  ·  $count so far" + " +"
            } else {
                "Sift several things  +"
            }
            // The order of modifiers matters. The outer padding comes before clickable, so the
            // margin does not take taps. Background and border come after it, so they also cover
            // the inner padding.
            Text(
                text = label,
                color = Pal.acc,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 5.dp)
                    .clickable { store.beginAdd() }
                    // Background, border and height make it read as a button.
                    .background(Pal.box)
                    .border(1.dp, Pal.line)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }

        UploadLine(store)

        // A null message leaves out the whole row rather than showing an empty one.
        if (show != null) {
            Text(show, color = Pal.dim, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(12.dp))
        }
    }
}

/**
 * The VideoView is created once in remember, so recomposition does not rebuild the player or drop
 * its listeners. In this pane positionMs changes only through the slider.
 */
@Composable
private fun WatchPane(video: VideoStore) {
    val context = LocalContext.current
    var videoWidth by remember { mutableIntStateOf(0) }
    var videoHeight by remember { mutableIntStateOf(0) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var playing by remember { mutableStateOf(false) }
    var ended by remember { mutableStateOf(false) }
    var scrubbed by remember { mutableStateOf(false) }
    val view = remember { VideoView(context) }

    Column(Modifier.fillMaxWidth()) {
        // Until the player reports a size, the view uses 16:9. A 1080 by 1920 clip then gives
        // 0.5625.
        AndroidView(
            factory = {
                view.apply {
                    // On prepare the player seeks to at least 1 ms. A fresh clip goes to 1 ms, and
                    // one scrubbed to 5000 ms before preparing resumes there.
                    setOnPreparedListener { player: MediaPlayer ->
                        videoWidth = player.videoWidth
                        videoHeight = player.videoHeight
                        durationMs = player.duration.toLong()
                        // Keep the size current when the player reports a new one.
                        player.setOnVideoSizeChangedListener { _, width, height ->
                            if (width > 0 && height > 0) {
                                videoWidth = width
                                videoHeight = height
                            }
                        }
                        // Seeking past zero shows a frame instead of black.
                        view.seekTo(maxOf(1, positionMs.toInt()))
                    }
                    // Setting ended makes the next Play seek back to zero before starting.
                    setOnCompletionListener {
                        playing = false
                        ended = true
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(
                    if (videoWidth > 0 && videoHeight > 0) videoWidth.toFloat() / videoHeight else 16f / 9f
                )
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (playing) "Pause" else "Play", color = Pal.acc,
                modifier = Modifier
                    .clickable {
                        // Pause just stops the player. On Play, touchAgain runs in Identify, then
                        // the phase is read again, and playback starts only if it is now Watch.
                        if (playing) {
                            view.pause()
                            playing = false
                        } else {
                            if (video.phase == VPhase.Identify) {
                                video.touchAgain()
                            }
                            if (video.phase == VPhase.Watch) {
                                // Restart from the beginning after the clip ended.
                                if (ended) {
                                    view.seekTo(0)
                                    ended = false
                                }
                                view.start()
                                playing = true
                            }
                        }
                    }
                    .padding(10.dp))
            // The value is position divided by duration, and a drag maps it back. A fraction of
            // 0.25 on a 60000 ms clip seeks to 15000 ms. Scrubbing clears ended so Play will not
            // jump back to the start. It calls touchAgain in Identify only while the video is not
            // busy.
            Slider(
                value = if (durationMs > 0) positionMs.toFloat() / durationMs else 0f,
                onValueChange = { f ->
                    scrubbed = true
                    ended = false
                    positionMs = (f * durationMs).toLong()
                    view.seekTo(positionMs.toInt())
                    if (video.phase == VPhase.Identify && !video.busy) {
                        video.touchAgain()
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * A local file takes precedence and shows a progress bar. A stream URL alone shows one line, and
 * with neither nothing is drawn.
 */
@Composable
private fun UploadLine(store: Store) {
    val video = store.video
    if (video.localUri != null) {
        Column(Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 16.dp, vertical = 4.dp)) {
            // A size of zero gives a fraction of zero instead of dividing by zero. Sending 3145728
            // of 10485760 bytes gives 0.3, shown as "Uploading 30% (3 MB of 10 MB)".
            val fraction = if (video.size > 0) video.sent.toFloat() / video.size else 0f
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = if (video.onServer) Pal.ok else Pal.acc
            )
            val text = if (video.preparing) "Reading video"
                else if (video.onServer) "Uploaded to the server (${mb(video.size)})"
                else "Uploading ${(fraction * 100).toInt()}% (${mb(video.sent)} of ${mb(video.size)})"
            // An upload error is added after a dot and switches the colour to Pal.unsure.
            Text(text + (video.uploadError?.let { " · $it" } ?: ""),
                color = if (video.uploadError != null) Pal.unsure else Pal.dim,
                fontSize = 12.sp)
        }
    } else if (video.streamUrl != null) {
        Text("Streaming from the server", color = Pal.dim, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 16.dp, vertical = 4.dp))
    }
}

/**
 * Each gesture tracks the peak pointer count, the last centroid, a two-finger distance and a
 * cancel flag. pointerInput is keyed on store, so the handler restarts when the store changes.
 */
private fun Modifier.previewGesture(store: Store, viewport: MutableState<Size>): Modifier {
    return pointerInput(store) {
        // The same pixel distance limits both how far a tap may drift and how far one finger may
        // pan in a single event.
        val tapSlop = 24.dp.toPx()
        awaitEachGesture {
            val down = awaitFirstDown()
            val startTime = down.uptimeMillis
            var endTime = startTime
            var pointerCount = 1
            var centroid: Offset? = null
            var distance: Float? = null
            var cancelled = false

            try {
                down.consume()
                do {
                    val event = awaitPointerEvent()
                    // The gesture's end time comes from the first change in each event and keeps
                    // its old value when an event has no changes.
                    endTime = event.changes.firstOrNull()?.uptimeMillis ?: endTime
                    val pressed = event.changes.filter { it.pressed }
                    // A change already consumed by another handler rules out a tap for the rest of
                    // the gesture.
                    if (event.changes.any { it.isConsumed }) cancelled = true
                    // The final lift leaves no pointer pressed; only a lost finger mid-gesture cancels.
                    if (pressed.isNotEmpty() && pressed.size < pointerCount) cancelled = true
                    // With two fingers down and one lifted, pressed is 1 and pointerCount is 2, so
                    // the gesture is cancelled.
                    pointerCount = maxOf(pointerCount, pressed.size)

                    // On the final up event nothing is pressed, so the last centroid, or the down
                    // position, is kept for the tap distance check.
                    val center = if (pressed.isNotEmpty()) {
                        Offset(
                            pressed.sumOf { it.position.x.toDouble() }.toFloat() / pressed.size,
                            pressed.sumOf { it.position.y.toDouble() }.toFloat() / pressed.size
                        )
                    } else {
                        centroid ?: down.position
                    }
                    centroid = center
                    // distance is never reset, so once two fingers touch, the gesture stays a
                    // pinch until every finger lifts.
                    if (pressed.size >= 2) {
                        distance = (pressed[0].position - pressed[1].position).getDistance()
                    }

                    val zoom = event.calculateZoom()
                    val delta = event.calculatePan()
                    // After a pinch starts, every later event sends the centroid, the viewport
                    // size, zoom and pan to the store, even with one finger left down.
                    if (distance != null) {
                        cancelled = true
                        store.zoomSightSelectionOnSees(center.x, center.y, viewport.value, zoom, delta)
                    } else if (!cancelled && delta.getDistance() > tapSlop) {
                        cancelled = true
                    }

                    // All changes are consumed so that other handlers see this gesture as taken.
                    event.changes.forEach { it.consume() }
                } while (pressed.any { it.pressed })

                // A tap needs one pointer, no cancel, no pinch, under 700 ms and an end centroid
                // within slop of the down point. At density 2 the slop is 48 px, so a lift at 450
                // ms after moving 10 px toggles playback.
                val quickShortTap = pointerCount == 1 && !cancelled &&
                    centroid != null && distance == null &&
                    endTime - startTime < 700L &&
                    (centroid - down.position).getDistance() <= tapSlop
                if (quickShortTap) {
                    store.toggleVideoPlayback()
                }
            } finally {
                // The finally block consumes the down change again however the gesture ends,
                // including when the coroutine is cancelled.
                down.consume()
            }
        }
    }
}
