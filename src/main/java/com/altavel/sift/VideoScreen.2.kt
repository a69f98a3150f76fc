/*
 * Builds the watch screen in Compose: a reused VideoView plays the video state's local or streamed
 * uri, with a transport row, an upload status line and a bottom panel that drives the scan,
 * identify and confirm flow through the Store's video state. The player state lives in remembered
 * holders that are written by the VideoView listeners, a polling loop and the seek slider, and the
 * UI recomposes from whichever changed last. ClassPicker and VerdictButton send the user's answer
 * back through Store and video calls. UploadLine summarises the Store's upload list and switches
 * its progress bar between upload count and server job progress.
 */
package com.altavel.sift

import android.net.Uri
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * Stacks the video area, the transport row, UploadLine and a phase-dependent panel. The video area
 * has weight 1f, so it takes whatever height the Column leaves over.
 */
@Composable
private fun ColumnScope.WatchPane(store: Store) {
    val v = store.video
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    // Created once and returned by AndroidView's factory, so the listeners, the polling loop and
    // the buttons all act on this same instance.
    val videoView = remember { VideoView(context) }
    val viewW = remember { mutableIntStateOf(0) }
    val viewH = remember { mutableIntStateOf(0) }
    val duration = remember { mutableLongStateOf(0L) }
    val position = remember { mutableLongStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val scrubbing = remember { mutableStateOf(false) }
    // Offset animation state kept across recompositions and handed to PannableFrame together with
    // the letterboxed size.
    val zoom = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val measurer = rememberTextMeasurer()

    // A local uri is preferred over the stream url. If both are null, no source or listeners are
    // set and duration stays 0, so the slider stays disabled.
    val uri = v.localUri ?: v.streamUrl?.let { Uri.parse(it) }
    // Keyed on uri: when the source changes, the previous onDispose stops playback before the new
    // listeners and uri are installed.
    DisposableEffect(uri) {
        if (uri != null) {
            // Stores the real frame size for the letterbox math below; VideoView reports duration
            // in milliseconds.
            videoView.setOnPreparedListener { mp ->
                viewW.intValue = mp.videoWidth
                viewH.intValue = mp.videoHeight
                duration.longValue = videoView.duration.toLong()
                position.longValue = 0L
            }
            // Pins the clock to the full length; ended stops the polling and makes the next Play
            // restart from 0.
            videoView.setOnCompletionListener {
                playing.value = false
                ended.value = true
                position.longValue = duration.longValue
            }
            videoView.setVideoURI(uri)
        }
        onDispose { videoView.stopPlayback() }
    }

    // Poll the playback position; skipped while scrubbing or after the end.
    LaunchedEffect(uri) {
        // Runs until the effect is cancelled by a new uri or by leaving composition, updating the
        // clock about five times a second. A failed read is swallowed and the last position kept.
        while (true) {
            if (!scrubbing.value && !ended.value) {
                try { position.longValue = videoView.currentPosition.toLong() } catch (_: Exception) {}
            }
            delay(200)
        }
    }
    // Pause playback whenever the phase leaves Watch.
    LaunchedEffect(v.phase) {
        // Re-runs on every phase change but only pauses; returning to Watch does not resume
        // playback.
        if (v.phase != VPhase.Watch) { videoView.pause(); playing.value = false }
    }

    Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black).clipToBounds(),
        contentAlignment = Alignment.Center) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AndroidView(
                factory = {
                    videoView.apply {
                        // AUDIOFOCUS_NONE stops VideoView from requesting audio focus when it
                        // starts, and the view is made non-focusable.
                        setAudioFocusRequest(android.media.AudioManager.AUDIOFOCUS_NONE)
                        isFocusable = false; isFocusableInTouchMode = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Give the crop frame the letterboxed draw rect, computed from the
            // video's real frame size.
            val lbW = if (viewW.intValue > 0 && viewH.intValue > 0) {
                // Fits the frame inside the box by aspect ratio. For example, 1920x1080 (r 1.78)
                // in a 400x600 dp box (vr 0.67): r > vr, so the width is 400 and the height is 400
                // / 1.78 = 225. Before prepare, the whole box is used.
                val r = viewW.intValue.toFloat() / viewH.intValue; val vr = maxWidth.value / maxHeight.value
                if (r > vr) maxWidth.value else maxHeight.value * r
            } else maxWidth.value
            val lbH = if (viewW.intValue > 0 && viewH.intValue > 0) {
                // Same ratio test for the height. For example, 1080x1920 (r 0.56) in 400x300 (vr
                // 1.33): height 300, width 300 × 0.56 = 169.
                val r = viewW.intValue.toFloat() / viewH.intValue; val vr = maxWidth.value / maxHeight.value
                if (r > vr) maxWidth.value / r else maxHeight.value
            } else maxHeight.value
            PannableFrame(lbW.dp, lbH.dp, zoom, Modifier.align(Alignment.Center).fillMaxSize())
            Pemrik(store, density, measurer)
        }
        // Spinner drawn over the centre of the video while identifying or preparing.
        if (v.identifying || v.preparing) CircularProgressIndicator(color = Color.White)
    }

    // Transport row: play/pause, seek bar and clock.
    Row(
        modifier = Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When play follows the end, the ended flag is cleared and the video seeks to 0 first, so
        // playback restarts from the beginning. The button is disabled during Scan.
        TextButton(
            onClick = {
                if (playing.value) {
                    videoView.pause()
                    playing.value = false
                } else {
                    if (ended.value) {
                        ended.value = false
                        videoView.seekTo(0)
                    }
                    videoView.start()
                    playing.value = true
                }
            },
            enabled = v.phase != VPhase.Scan,
        ) {
            Text(if (playing.value) "Pause" else "Play", fontSize = 16.sp)
        }
        // The slider works in fractions of duration. Position 30000 of 120000 shows 0.25, and
        // dragging to 0.5 seeks to 60000 ms. Setting scrubbing keeps the poll from overwriting the
        // dragged value until onValueChangeFinished clears it, and clearing ended lets polling
        // resume after the end.
        Slider(
            value = if (duration.longValue > 0L) position.longValue.toFloat() / duration.longValue else 0f,
            onValueChange = { f ->
                scrubbing.value = true
                ended.value = false
                val target = (f * duration.longValue).toLong()
                position.longValue = target
                videoView.seekTo(target.toInt())
            },
            modifier = Modifier.weight(1f),
            enabled = duration.longValue > 0L && v.phase != VPhase.Scan,
            onValueChangeFinished = { scrubbing.value = false },
        )
        Text("${clock(position.longValue)} / ${clock(duration.longValue)}",
            Modifier.padding(start = 6.dp), color = Pal.dim, fontSize = 12.sp)
    }
    UploadLine(store)
    Column(Modifier.fillMaxWidth().background(Pal.panel)
        .navigationBarsPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val ident = v.ident
        // Scan shows job progress and info. Only the "error" job state turns the text red and
        // offers Retry through rescan.
        if (v.phase == VPhase.Scan) {
            Text("Scanning for the best ${v.confirmed?.cls ?: ""}", fontWeight = FontWeight.SemiBold)
            LinearProgressIndicator(progress = { v.jobProgress.toFloat() }, modifier = Modifier.fillMaxWidth())
            Text(v.jobInfo.ifEmpty { "Starting" },
                color = if (v.jobState == "error") Pal.bad else Pal.dim, fontSize = 13.sp)
            if (v.jobState == "error") {
                OutlinedButton(onClick = { v.rescan() }) { Text("Retry") }
            }
        } else if (v.choosing && ident != null) {
            // Shown only while choosing with an identification; the prompt depends on whether
            // anything was found.
            Text(if (ident.found) "What is it? Touch the object again, or pick its class."
                else "Nothing recognised there. Touch again, or pick its class.",
                fontWeight = FontWeight.SemiBold)
            ClassPicker(store, ident)
        } else if (ident != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ident.cls, Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // Score and time formatting, e.g. score 0.873 and ms 1420 show as "87% · 1.4 s".
                Text(String.format("%.0f%% · %.1f s", ident.score * 100, ident.ms / 1000.0),
                    color = Pal.dim, fontSize = 13.sp)
            }
            Text("Is this the object you touched? ← Wrong · Correct →", color = Pal.dim, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both verdicts are disabled while the video state is busy, so no second answer is
                // sent during a pending one.
                VerdictButton("← Wrong", Pal.bad, !v.busy, Modifier.weight(1f)) { v.reject() }
                VerdictButton("Correct →", Pal.ok, !v.busy, Modifier.weight(1f)) { v.confirm() }
            }
        } else if (v.identifying) {
            Text("Identifying…", color = Pal.dim)
        } else {
            Text("Touch the thing you care about. The video pauses and the server identifies it.",
                color = Pal.dim, fontSize = 14.sp)
        }
    }
}

// Status line for lesson uploads; nothing is shown while there are none.
@Composable
fun UploadLine(store: Store) {
    // Returns before any state is remembered, so followed resets to false once the upload list
    // empties and appears again.
    val statuses  = store.uploads
    if (statuses.isEmpty()) return
    val anyError  = statuses.any { it.stage == "error" }
    val allDone   = statuses.all { it.stage == "done" }
    val done      = statuses.count { it.stage == "done" }
    val uploading = statuses.any { it.stage == "uploading" || it.stage == "queued" }
    var followed  by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checks are ordered: any error wins, then all done, then any uploading or queued. The
        // done count appears only when none of these hold, e.g. 2 done and 1 in another stage
        // gives "Sending lessons... 2/3".
        Text(
            text = when {
                anyError  -> "Upload failed"
                allDone   -> "Sent — ready to resume"
                uploading -> "Sending lessons..."
                else      -> "Sending lessons... $done/${statuses.size}"
            },
            color = when {
                anyError -> Pal.bad
                allDone  -> Pal.ok
                else     -> Pal.dim
            },
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        // Following is one-way: once tapped, the button disappears until the upload list empties
        // and the line is rebuilt.
        if (!followed) {
            TextButton(onClick = { followed = true }) {
                Text("Follow the server's upload", fontSize = 12.sp, color = Pal.dim)
            }
        }
    }
    // The progress bar shows only on an error, while offline, or once the user follows the upload.
    val linkFailed = LessonUploadWorker.status == "offline"
    if (anyError || linkFailed || followed) {
        // When followed, the bar shows server job progress; otherwise it shows the done fraction,
        // e.g. 1 of 4 is 0.25. The size is never 0 here because of the early return.
        LinearProgressIndicator(
            progress = {
                if (followed) store.jobProgress.toFloat()
                else (done.toFloat() / statuses.size).coerceIn(0f, 1f)
            },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = if (anyError) Pal.bad else Color.White,
            trackColor = if (anyError) Pal.bad.copy(alpha = 0.2f) else Pal.panel,
            strokeCap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
    }
}

// Lists the candidate classes of an identification; tapping one picks it.
@Composable
fun ClassPicker(store: Store, ident: Ident) {
    // Keyed on ident, so each new identification starts collapsed at its first three choices, or
    // fewer if fewer exist.
    var allOpen by remember(ident) { mutableStateOf(false) }
    val shown = if (allOpen) ident.choices else ident.choices.take(3)
    Column {
        shown.forEach { c ->
            Row(Modifier.fillMaxWidth().height(34.dp).clickable(enabled = !store.busy) { store.pick(c.cls) },
                verticalAlignment = Alignment.CenterVertically) {
                Text(c.cls, color = if (store.busy) Pal.dim else Color.White,
                    modifier = Modifier.weight(1f).padding(start = 6.dp), maxLines = 1)
                Text(String.format("%.0f%%", c.score * 100), color = Pal.dim, fontSize = 12.sp,
                    modifier = Modifier.padding(end = 6.dp))
            }
            HorizontalDivider(color = Pal.line)
        }
        if (!allOpen) {
            TextButton(onClick = { allOpen = true }) { Text("See all classes", fontSize = 13.sp, color = Pal.dim) }
        }
    }
}

/**
 * Outlined button whose text and outline take the verdict colour, with its single-line label in
 * bold.
 */
@Composable
private fun VerdictButton(text: String, color: Color, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
        shape = RoundedCornerShape(6.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) { Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}
