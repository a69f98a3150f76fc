/*
 * Renders a scrolling pane that gets a video from one of three sources and hands it to the video
 * object held by the store. A camera launcher and a file-picker launcher both pass the returned
 * URI to openLocal. Server footage comes from the video object's footage list and footageError,
 * Refresh calls loadFootage, and tapping a row calls openServer. The launchers are registered
 * while composing, and only their click handlers start them. A missing camera app is reported
 * through the store's message field.
 */
package com.altavel.sift

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.round
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Surface
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope

/** Lets the user shoot or pick a phone video, or open footage already on the server. */
@Composable
private fun PickPane(store: Store) {
    val video = store.video
    // GetContent gives null when the user backs out of the picker, so only a real selection
    // reaches openLocal.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) video.openLocal(uri) }

    val captureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        // A capture counts only if the camera returned RESULT_OK and put a URI in its result
        // Intent. A cancelled recording, or one with no data URI, is dropped without a message.
        if (result.resultCode == Activity.RESULT_OK && uri != null) video.openLocal(uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Play a video, touch the thing you care about, confirm what the " +
                "server found, then the server scans the footage for the best " +
                "frames of it.",
            color = Pal.dim, fontSize = 14.sp,
        )

        Button(
            onClick = {
                try {
                    // Launching throws ActivityNotFoundException when no installed app handles
                    // ACTION_VIDEO_CAPTURE, so the launch is wrapped and does not crash the pane.
                    captureLauncher.launch(
                        Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE),
                    )
                } catch (_: ActivityNotFoundException) {
                    // The failure is shown through the shared store message rather than inside
                    // this pane.
                    store.message = "No camera app on this device"
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) { Text("Shoot a video with the camera") }

        Button(
            onClick = { pickLauncher.launch("video/*") },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) { Text("Pick a video from your phone") }

        Text(
            "Phone videos play from the phone and upload to the Sift server on " +
                "your network in the background.",
            color = Pal.dim, fontSize = 13.sp,
        )

        HorizontalDivider(color = Pal.line)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ON THE SERVER", color = Pal.dim, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            TextButton(onClick = { video.loadFootage() }) { Text("Refresh") }
        }

        val footageError = video.footageError
        // The error text takes priority, so the empty-list hint appears only when there is no
        // error and the list is empty.
        if (footageError != null) {
            Text(footageError, color = Pal.bad, fontSize = 14.sp)
            Text(
                "Check the server address in Settings, then tap Refresh.",
                color = Pal.dim, fontSize = 13.sp,
            )
        } else if (video.footage.isEmpty()) {
            Text("No footage on the server yet.", color = Pal.dim)
        }

        // The rows are drawn whatever the error state, so any clips already in the footage list
        // stay visible and tappable next to an error.
        video.footage.forEach { clip ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { video.openServer(clip) }
                    .padding(vertical = 8.dp)
            ) {
                Text(clip.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The duration is scaled by 1000 and truncated to a Long before it reaches clock,
                // so 12.3456 becomes 12345.
                Text(
                    "${clock((clip.duration * 1000).toLong())} \u00b7 ${clip.width}\u00d7${clip.height} " +
                        "\u00b7 ${mb(clip.size)} \u00b7 streamed",
                    color = Pal.dim, fontSize = 13.sp,
                )
            }
            HorizontalDivider(color = Pal.line)
        }
    }
}

/*
 * Builds the watch screen in Compose: a reused VideoView plays the video state's local or streamed
 * uri, with a transport row, an upload status line and a bottom panel that drives the scan,
 * identify and confirm flow through the Store's video state. The player state lives in remembered
 * holders that are written by the VideoView listeners, a polling loop and the seek slider, and the
 * UI recomposes from whichever changed last. ClassPicker and VerdictButton send the user's answer
 * back through Store and video calls. UploadLine summarises the Store's upload list and switches
 * its progress bar between upload count and server job progress.
 */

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
    val videoWidth = remember { mutableIntStateOf(0) }
    val videoHeight = remember { mutableIntStateOf(0) }
    val duration = remember { mutableLongStateOf(0L) }
    val position = remember { mutableLongStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val scrubbing = remember { mutableStateOf(false) }
    // Drag offset kept across recompositions and handed to WatchPaneBoxContent together with the
    // letterboxed size.
    val drag = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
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
                videoWidth.intValue = mp.videoWidth
                videoHeight.intValue = mp.videoHeight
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
        StopPlaybackOnDispose(videoView)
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
            // AUDIOFOCUS_NONE stops VideoView from requesting audio focus when it starts, and the
            // view is made non-focusable.
            videoView.setAudioFocusRequest(android.media.AudioManager.AUDIOFOCUS_NONE)
            videoView.isFocusable = false; videoView.isFocusableInTouchMode = false
            // The video in a frame of its own aspect ratio, with the detection overlay and swipes.
            WatchPaneBoxContent(videoWidth, videoHeight, videoView, drag, v, scope, density, store, measurer, playing, ended, duration)(this)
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


/** Whole megabytes only. */
private fun mb(bytes: Long): String = "${bytes / 1_048_576} MB"

/*
 * Draws the controls for choosing a class in the video flow and a tinted verdict button.
 * ClassPicker reads `store.video` and sends every choice back through `pickClass`, or through
 * `touchAgain` from its first button. It offers three kinds of choice: the ident's alternatives,
 * known classes filtered by typed text, and the typed text itself as a new class. VerdictButton is
 * a sized and coloured `Button` that other code fills in.
 */

@Composable
private fun ClassPicker(store: Store, ident: Ident) {
    val video = store.video
    // Search text lives only in this composable, so it starts empty each time the picker enters
    // composition.
    var custom by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { video.touchAgain() }) { Text("Touch again") }
        OutlinedTextField(
            value = custom, onValueChange = { custom = it }, singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            modifier = Modifier.weight(1f), placeholder = { Text("search or type a class") },
        )
    }
    val scroll = rememberScrollState()
    // The column caps the chip area at 170dp and scrolls inside it.
    Column(modifier = Modifier.heightIn(max = 170.dp).verticalScroll(scroll)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Alternatives, leaving out the current class once it has been confirmed
            val alternatives = ident.alternatives.filterNot { it.cls == ident.cls && ident.found }
            alternatives.forEach { alt ->
                OutlinedButton(onClick = { video.pickClass(alt.cls, alt) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(alt.cls) }
            }
            val q = custom.trim()
            // An empty query keeps every class. Otherwise matching is a case-insensitive substring
            // test, so "at" matches "Cat".
            val matches = video.classes.filter { q.isEmpty() || it.contains(q, ignoreCase = true) }
            matches.forEach { c ->
                OutlinedButton(onClick = { video.pickClass(c) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(c) }
            }
            // The filled button offers the typed text only when no class equals it ignoring case.
            // Typing "cat" while "Cat" exists adds nothing, since "Cat" already shows among the
            // matches.
            if (q.isNotEmpty() && video.classes.none { it.equals(q, ignoreCase = true) }) {
                // It uses the one-argument `pickClass`, like the class matches. Only alternatives
                // pass their alt object as well.
                Button(onClick = { video.pickClass(q) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(q) }
            }
        }
    }
}

@Composable
private fun VerdictButton(text: String, tint: Color, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // One tint sets every state: containers at 0.18 alpha when enabled and 0.08 when disabled,
    // with disabled text at 0.4. The 46dp height is chained after the caller's modifier.
    Button(onClick = onClick, enabled = enabled, modifier = modifier.height(46.dp), shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = tint.copy(alpha = 0.18f), contentColor = tint,
            disabledContainerColor = tint.copy(alpha = 0.08f), disabledContentColor = tint.copy(alpha = 0.4f))) {
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}

/*
 * Shows the current best frame from store.video for a keep-or-reject verdict. The header gives its
 * position and timestamp plus an undo button, the middle shows a draggable preview, and the bottom
 * panel has the score, per-criterion bars and verdict buttons. One Animatable offset links the
 * parts: the gesture loop moves it, the graphics layer turns it into shift and tilt, and the
 * overlay reads it to show Keep or Reject. A mostly sideways swipe past 80dp, or pressing a button,
 * calls reviewFrame with true for keep and false for reject.
 */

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
                awaitEachGesture { reviewPaneDrag(scope, density, video, drag) }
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
        // The drag in dp; the label appears only beyond 20 dp either way.
        val dx = drag.value.x / density
        if (abs(dx) > 20) {
            val keep = dx > 0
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

/*
 * Shows the end-of-review summary for a video taken from the shared Store, then offers follow-up
 * actions. If there are no results it shows a not-found notice and the job info; otherwise it
 * shows how many frames were kept out of all results, plus the confirmed class. The buttons call
 * undoFrame, rescan or close on the video object, or open the video settings sheet through the
 * store. fmtNum picks two decimals or none from a step size, so 0.5 formats 3.14159 as "3.14".
 */

// Finished-state pane of the video screen: the kept-frame summary and its action buttons.
@Composable
private fun FinishedPane(store: Store) {
    val video = store.video
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An empty result list replaces the kept-count summary; the action buttons below still
        // appear.
        if (video.results.isEmpty()) {
            Text(
                "The object was not found in enough frames.",
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
            Text(video.jobInfo, color = Pal.dim, textAlign = TextAlign.Center)
        } else {
            Text(
                "Kept ${video.kept.size} of ${video.results.size}",
                fontSize = 26.sp, fontWeight = FontWeight.Bold
            )
            // A null confirmed object gives an empty class name, so the sentence still renders
            // with the label word left out.
            val cls = video.confirmed?.cls ?: ""
            Text(
                "Kept frames are verified $cls labels in Sift (area Video, task " +
                    "Best frame) and appear in its JSONL export.",
                color = Pal.dim,
                textAlign = TextAlign.Center
            )
        }

        // Enabled only when current is above zero.
        OutlinedButton(onClick = { video.undoFrame() }, enabled = video.current > 0) {
            Text("Undo last keep (Z)")
        }
        // Only sets the store's sheet field to VideoSettings; it does not change the video itself.
        OutlinedButton(onClick = { store.sheet = Sheet.VideoSettings }) {
            Text("Adjust settings / skip a span")
        }
        Button(onClick = { video.rescan() }) { Text("Find another object") }
        Button(onClick = { video.close() }) { Text("Close video") }
    }
}


/*
 * Renders an editor for one numeric setting described by a VSpec, reading and writing its value in
 * VideoStore under s.key. A typed field, a slider, four step buttons and a reset all change that
 * same stored value. The store holds the value that counts, while the field keeps its own text and
 * is re-filled when the stored value changes. fmtNum gives every number as many decimals as the
 * fine step needs.
 */

/**
 * Decimals come from the fine step: fine 0.05 gives log10 about -1.3, floor -2, so two decimals; a
 * fine step of 1 or more rounds to a whole number.
 */
private fun fmtNum(x: Double, fine: Double): String =
    if (fine < 1) { val dp = -floor(log10(fine)).toInt(); "%.${dp}f".format(x) }
    else round(x).toInt().toString()

@Composable
private fun FineControl(store: VideoStore, s: VSpec) {
    val value = store.setting(s.key)
    val textState = remember { mutableStateOf(fmtNum(value, s.fine)) }
    // Resync the field when the stored value changes from elsewhere.
    LaunchedEffect(value) {
        // Comparing the parsed text rather than the string keeps typing such as "1.50" from being
        // replaced, since it parses to the stored 1.5.
        if (textState.value.toDoubleOrNull() != value) textState.value = fmtNum(value, s.fine)
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.title + if (s.unit.isNotEmpty()) " (${s.unit})" else "", fontSize = 16.sp)
                if (s.help.isNotEmpty()) Text(s.help, color = Pal.dim, fontSize = 12.sp)
            }
            // Only digits and dots are kept, so a minus sign cannot be typed, and a number outside
            // min..max stays in the field but is not stored.
            OutlinedTextField(
                value = textState.value,
                onValueChange = { t ->
                    textState.value = t.filter { it.isDigit() || it == '.' }
                    textState.value.toDoubleOrNull()?.let { if (it in s.min..s.max) store.setSetting(s.key, it) }
                },
                modifier = Modifier.width(96.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        // Each drag step is stored as it is, without snapping to the fine step.
        Slider(
            value = value.toFloat(),
            onValueChange = { f -> store.setSetting(s.key, f.toDouble()) },
            valueRange = s.min.toFloat()..s.max.toFloat()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Coarse down, fine down, fine up, coarse up.
            for (d in listOf(-s.coarse, -s.fine, s.fine, s.coarse)) {
                // Steps start from the stored value and are clamped, so they never leave the
                // range.
                OutlinedButton(onClick = { store.setSetting(s.key, (value + d).coerceIn(s.min, s.max)) },
                    modifier = Modifier.height(34.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp)) {
                    // The magnitude is trimmed of trailing zeros: fine 0.1 with coarse 1 formats
                    // "1.0", which becomes "1".
                    Text((if (d > 0) "+" else "\u2212") + fmtNum(abs(d), s.fine).trimEnd('0').trimEnd('.'),
                        fontSize = 13.sp)
                }
            }
            Spacer(Modifier.weight(1f))
            // Disabled when the value already equals the default.
            TextButton(onClick = { store.setSetting(s.key, s.def) }, enabled = value != s.def) {
                Text("Reset (${fmtNum(s.def, s.fine)})", fontSize = 13.sp)
            }
        }
    }
}

/*
 * Builds the video scoring settings sheet, where the user edits the scoring weights and scan
 * options held in the store's video settings and connects to the video server. Weight and scan
 * rows come from the spec lists, one control per spec, each followed by a divider. The port is
 * edited in local state and copied to the settings only on Connect or when the sheet closes. A
 * nullable status string shows the result of the latest connection attempt.
 */

@Composable
fun VideoSettingsSheet(store: Store) {
    val v = store.video
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    // The port is seeded from v.port only on first composition, so keystrokes don't touch the
    // settings until they are committed.
    val port = remember { mutableStateOf(v.port) }

    // The typed port is written back to the store on close.
    FullSheet("Video scoring", { v.port = port.value; store.closeSheet() }) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "How the server picks the best frames. Each criterion scores " +
                    "0 to 1; the frame score is the weighted mean. Weight 0 " +
                    "ignores a criterion. Saved on this phone and sent with " +
                    "every scan.",
                color = Pal.dim,
                fontSize = 13.sp,
            )

            Text("WEIGHTS", color = Pal.dim, fontSize = 13.sp)
            VideoSpecs.weights.forEach { spec ->
                FineControl(v, spec)
                // The segmented chooser sits under the composition weight row.
                if (spec.key == "w_composition") {
                    // This row is added only after the spec whose key is "w_composition", so it moves
                    // with that spec's position in the list.
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        WeightSegmentContent(v)
                    }
                }
                HorizontalDivider(color = Pal.line)
            }

            Text("SCAN", color = Pal.dim, fontSize = 13.sp)
            VideoSpecs.scan.forEach { spec ->
                FineControl(v, spec)
                HorizontalDivider(color = Pal.line)
            }

            Text("VIDEO SERVER", color = Pal.dim, fontSize = 13.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = port.value,
                    onValueChange = { d -> port.value = d.filter { it.isDigit() }; status.value = null },
                    label = { Text("Port") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.width(110.dp),
                )
                // Commit the typed port before connecting.
                Button(onClick = {
                    v.port = port.value
                    status.value = "Connecting"
                    scope.launch { connectVideoServer(v, status) }
                }) { Text("Connect") }
            }
            Text(
                "Same host as the Sift server: " + v.base,
                color = Pal.dim,
                fontSize = 13.sp,
            )
            // A null status hides this line. A message starting with "Connected" is shown in the ok
            // color, "Failed" in the bad color, and anything else, including "Connecting", in the dim
            // color.
            status.value?.let { msg ->
                Text(
                    msg, fontSize = 14.sp,
                    color = when {
                        msg.startsWith("Connected") -> Pal.ok
                        msg.startsWith("Failed") -> Pal.bad
                        else -> Pal.dim
                    },
                )
            }

            OutlinedButton(onClick = { v.resetAll() }) { Text("Reset all to defaults") }
        }
    }
}

// Rethrows the given throwable without declaring it.
private fun rethrow(t: Throwable) { throw t }

/** Criterion titles by score key: the weight titles without the "w_" prefix. */
private val CRIT_TITLES: Map<String, String> = VideoSpecs.weights.associate { it.key.removePrefix("w_") to it.title }

/** The composition choices as one segmented row. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.WeightSegmentContent(v: VideoStore) {
    VideoSpecs.compositions.forEachIndexed { i, (code, label) ->
        SegmentedButton(
            selected = v.composition == code,
            onClick = { v.composition = code },
            shape = SegmentedButtonDefaults.itemShape(i, VideoSpecs.compositions.size),
        ) { Text(label, fontSize = 12.sp) }
    }
}

/** Asks the video server for its health and reports the result in [status]. */
private suspend fun connectVideoServer(v: VideoStore, status: MutableState<String?>) {
    status.value = try {
        val h = v.json("/video/api/health", timeout = 10_000)
        v.loadFootage()
        "Connected: ${h["footage"]?.int ?: 0} videos"
    } catch (e: Exception) {
        "Failed: ${e.message ?: e.javaClass.simpleName}"
    }
}

/** The video mode: a top bar with Back and settings over the pane for the current phase. */
@Composable
fun VideoScreen(store: Store) {
    val video = store.video
    // Back leaves an open video first, then the video mode.
    BackHandler { if (video.phase == VPhase.Pick) store.videoMode = false else video.close() }
    // The server's footage is listed as soon as video mode opens.
    LaunchedEffect(Unit) { video.loadFootage() }
    // The surface gives its content the theme's text colour on the dark background.
    Surface(Modifier.fillMaxSize(), color = Pal.bg) { Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (video.phase == VPhase.Pick) store.videoMode = false else video.close() }) { Text("‹ Back") }
                Text("Video", fontWeight = FontWeight.SemiBold, fontSize = 17.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { store.sheet = Sheet.VideoSettings }) { Text("⚙") }
            }
            when (video.phase) {
                VPhase.Pick -> PickPane(store)
                VPhase.Watch, VPhase.Identify, VPhase.Scan -> WatchPane(store)
                VPhase.Review -> ReviewPane(store)
                VPhase.Finished -> FinishedPane(store)
            }
            video.error?.let { Text(it, color = Pal.bad, fontSize = 13.sp, modifier = Modifier.padding(12.dp)) }
        }
        Box(Modifier.align(Alignment.BottomCenter)) { MessageHost(store) }
    } }
}
