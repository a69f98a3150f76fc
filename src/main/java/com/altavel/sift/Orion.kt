package com.altavel.sift
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Orion constants: the scoring factors, the answer options and their
 * default swipes.
 *
 * @property AREA Deck area and answer namespace.
 * @property FACTORS Factor codes in canonical order, paired with their titles.
 * @property CODES Factor codes only.
 * @property OPTIONS The four answers.
 * @property SWIPE_DEFAULTS Default swipe mapping.
 */
object Orion {
    /** Deck area and answer namespace. */
    const val AREA = "orion"

    /** Factor codes in canonical order, paired with their titles. */
    val FACTORS: List<Pair<String, String>> = listOf(
        "imp" to "Expected societal impact",
        "prb" to "Probability of success",
        "rep" to "Reproducibility",
        "unx" to "Remaining unexplored value",
        "xdl" to "Cross-disciplinary leverage",
        "tcv" to "Time and cost to validate",
    )

    /** Factor codes only. */
    val CODES: List<String> = FACTORS.map { it.first }

    /** The four answers. */
    val OPTIONS: List<String> = listOf("higher", "lower", "unsure", "skip")

    /** Default swipe mapping. */
    val SWIPE_DEFAULTS: Map<String, String> =
        mapOf("right" to "higher", "left" to "lower", "up" to "unsure", "down" to "skip")

    /** The task string for a factor code: `orion-<code>`. */
    fun task(code: String) = "orion-$code"

    /** The factor code a task string names. */
    fun code(task: String) = task.removePrefix("orion-")

    /** The card prompt for a factor code. */
    fun question(code: String): String = "${title(code)}: Rate this score"

    /** The display title for a factor code, or the code itself if unknown. */
    fun title(code: String): String = FACTORS.firstOrNull { it.first == code }?.second ?: code

    /** A paper's score rendered to two decimal places, or a dash if unknown. */
    fun score(v: Double?): String = if (v == null) "–" else "%.2f".format(v)
}

// Orion gallery, opened via deep link:
//   sift://orion?paper=<id>&return=<url>

/** Route a sift://orion?… deep link. */
fun Store.openOrionUri(u: Uri) {
    if (u.scheme != "sift" || u.host != "orion") return
    val paper = u.getQueryParameter("paper")?.trim().orEmpty()
    if (paper.isEmpty()) return // ignore links without a paper
    // Stamp the paper onto the return link if it lacks one.
    val back = u.getQueryParameter("return")?.ifEmpty { "walkingman://reviewed" } ?: "walkingman://reviewed"
    val rb = Uri.parse(back)
    orionReturn = (if (rb.getQueryParameter("paper") == null) {
        rb.buildUpon().appendQueryParameter("paper", paper).build()
    } else rb).toString()
    orionPaper = paper
    orionCards.clear(); orionImage = null
    orionQueue = emptyList(); orionIndex = 0; orionStarted = false; orionFinished = false
    orionPick = null
    sheet = null; labeling = false; videoMode = false
    orionOn = true
    launchIO { loadOrion() }
}

suspend fun Store.loadOrion() {
    val paper = orionPaper
    orionLoading = true
    try {
        for (code in Orion.CODES) {
            val c = try {
                OrionCard(get("/api/orion/card", mapOf("paper" to paper, "factor" to code)), code)
            } catch (e: Exception) {
                null
            }
            if (paper != orionPaper) return // paper changed meanwhile; drop this load
            if (c != null) orionCards[code] = c
        }
        offline = orionCards.isEmpty()
        Orion.CODES.mapNotNull { orionCards[it]?.imageURL }.firstOrNull { it.isNotEmpty() }?.let { orionImage = loadImage(it) }
    } finally {
        orionLoading = false
    }
}

val Store.orionTitle: String
    get() = Orion.CODES.mapNotNull { orionCards[it]?.title }.firstOrNull { it.isNotEmpty() }
        ?: orionPaper

fun Store.orionStart() {
    orionQueue = Orion.CODES.filter { it in orionFactors }
    orionIndex = 0; orionFinished = false; orionStarted = orionQueue.isNotEmpty()
    orionShownAt = System.currentTimeMillis()
}

/** Record one swipe and advance to the next factor; goes back to the caller after the last one. */
fun Store.orionSwipe(v: String) {
    val code = orionCurrent ?: return
    val p = orionCards[code]?.score
    val task = Orion.task(code)
    val score = p?.let { JV.number(it) } ?: JV.Null
    val b = JV.obj(
        "reviewer" to JV.Str(who), "uid" to JV.Str("orion/$task/$orionPaper"), "verdict" to JV.Str(v),
        "proposed" to score, "proposed_by" to JV.Str("orion"),
        "ms" to JV.number(System.currentTimeMillis() - orionShownAt),
        "area" to JV.Str("orion"), "task" to JV.Str(task), "id" to JV.Str(orionPaper), "client" to JV.Str("sift"),
        "score" to score,
    )
    orionIndex += 1
    orionShownAt = System.currentTimeMillis()
    if (orionIndex >= orionQueue.size) {
        orionFinished = true; orionStarted = false
        backToGame()
    }
    launchIO {
        offline = try { post("/api/swipe", b); false } catch (e: Exception) { true }
    }
}

fun Store.backToGame() {
    val r = orionReturn ?: return
    try {
        getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // nothing can open the return link; stay here
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrionScreen(store: Store) {
    val density = LocalDensity.current.density
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // transient swipe UI state
    val drag = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    var flying by remember { mutableStateOf(false) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var lastTap by remember { mutableLongStateOf(0L) }

    fun reset() {
        flying = false
        scope.launch { drag.snapTo(Offset.Zero) }
        zoom = 1f
        pan = Offset.Zero
    }

    val current = store.orionCurrent

    // New card: clear all zoom/pan/fly state.
    LaunchedEffect(store.orionIndex, store.orionPaper) {
        reset()
    }
    fun commit(dir: String, d: Offset) {
        if (store.orionCurrent == null || flying) return
        val v = store.actionFor(dir)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        flying = true
        scope.launch {
            drag.animateTo(d * 4f, tween(180))
            store.orionSwipe(v)
            delay(20)
            // fresh card also resets via the LaunchedEffect; safety net:
            if (flying) reset()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val c = store.orionCurrent
                    Text(
                        if (c != null) Orion.question(c) else store.orionTitle,
                        maxLines = if (c != null) 1 else 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (c != null) FontWeight.Bold else FontWeight.Normal,
                        fontSize = 16.sp,
                        textAlign = if (c != null) TextAlign.Center else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
                navigationIcon = {
                    IconButton({ if (store.orionStarted) { store.orionStarted = false } else { store.backToGame() } }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    Text(store.server, color = Pal.dim, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(end = 6.dp))
                    if (store.orionStarted) IconButton({ store.orionStarted = false }) { Icon(Icons.Default.Close, null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Pal.bg,
                ),
            )
        },
        snackbarHost = { MessageHost(store) },
        containerColor = Pal.bg,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
            if (store.orionStarted) {
                val f = (store.orionIndex.toFloat() / max(1, store.orionQueue.size)).coerceIn(0f, 1f)
                Box(Modifier.fillMaxWidth().height(3.dp).background(Pal.line)) {
                    Box(Modifier.fillMaxWidth(f).height(3.dp).background(Pal.acc))
                }
                current?.let { c ->
                    Text(
                        Orion.question(c),
                        fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            // The card: drag to swipe; pinch to zoom, pan while zoomed, double-tap to reset.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // double tap: back to fit
                            if (down.uptimeMillis - lastTap < viewConfiguration.doubleTapTimeoutMillis) {
                                zoom = 1f; pan = Offset.Zero
                            }
                            lastTap = down.uptimeMillis
                            val zoomed = zoom > 1.02f
                            var pinched = false
                            var travel = Offset.Zero
                            do {
                                val ev = awaitPointerEvent()
                                if (ev.changes.size >= 2 || zoomed) {
                                    if (ev.changes.size >= 2) pinched = true
                                    zoom = (zoom * ev.calculateZoom()).coerceIn(0.6f, 8f)
                                    pan += ev.calculatePan()
                                    ev.changes.forEach { it.consume() }
                                } else if (!pinched && !flying) {
                                    val ch = ev.changes[0]
                                    travel += ch.positionChange()
                                    ch.consume()
                                    val t = travel
                                    scope.launch { drag.snapTo(t) }
                                }
                            } while (ev.changes.any { it.pressed })
                            if (zoomed || pinched || flying) return@awaitEachGesture
                            val dir = dirFor(travel.x / density, travel.y / density)
                            if (dir != null) commit(dir, travel) else scope.launch { drag.animateTo(Offset.Zero) }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                val img = store.orionImage
                if (img != null) {
                    Image(img.bitmap, null, Modifier.fillMaxSize().graphicsLayer {
                        scaleX = zoom; scaleY = zoom
                        translationX = pan.x + drag.value.x; translationY = pan.y + drag.value.y
                        rotationZ = (drag.value.x / density) / 25f
                    }, contentScale = ContentScale.Fit)
                } else if (store.orionLoading) {
                    CircularProgressIndicator(color = Pal.dim)
                } else if (store.offline && store.orionCards.isEmpty()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Offline", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(store.server, color = Pal.dim)
                    }
                }

                // Action badge tracking the drag
                val mv = drag.value
                val intendedDir = dirFor(mv.x / density, mv.y / density)
                if (store.orionStarted && intendedDir != null && !flying) {
                    val v = store.actionFor(intendedDir)
                    val col = store.actionColor(v)
                    Text(
                        "${DIR_ARROW[intendedDir]} ${store.actionTitle(v)}",
                        color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 14.dp)
                            .alpha(min(1f, max(abs(mv.x / density), abs(mv.y / density)) / 50f))
                            .background(col, RoundedCornerShape(14.dp))
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                }
            }

            // readout row
            Row(Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(store.orionTitle, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                current?.let { c ->
                    Text(Orion.score(store.orionCards[c]?.score), Modifier.padding(start = 12.dp), fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }
            }
            // One cell per scorer; the current one is highlighted.
            Row(
                Modifier.fillMaxWidth().background(Pal.panel).padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Orion.CODES.forEach { code ->
                    val on = code == current
                    val sc = store.orionCards[code]?.score
                    val ch = if (on) Color.White else if (code in store.orionFactors) Color.White.copy(alpha = 0.92f) else Pal.dim
                    Column(
                        Modifier.weight(1f)
                            .background(if (on) Pal.acc else Pal.bg, RoundedCornerShape(10.dp))
                            .border(if (on) 2.dp else 1.dp, if (on) Pal.acc else Pal.line, RoundedCornerShape(10.dp))
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(code.uppercase(), color = ch, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        Text(Orion.score(sc), color = ch, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Bottom panel: legend + tap bar, OR round setup
            Column(Modifier.fillMaxWidth().background(Pal.panel).navigationBarsPadding()) {
                if (store.orionStarted) {
                    Legend(store)
                    OrionBar(store = store, onTap = { dir ->
                        commit(dir, (DIR_OFFSET[dir] ?: Offset.Zero) * density)
                    })
                } else if (store.orionFinished) {
                    Button({ store.backToGame() }, Modifier.fillMaxWidth().padding(16.dp).height(50.dp)) { Text("Back to walkingman") }
                } else {
                    // Round setup
                    Orion.FACTORS.forEach { (code, label) ->
                        Row(
                            Modifier.fillMaxWidth().clickable { store.toggleOrionFactor(code) }.padding(horizontal = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(store.orionFactors.contains(code), { store.toggleOrionFactor(code) }, colors = CheckboxDefaults.colors(checkedColor = Pal.acc))
                            Text(label, Modifier.weight(1f))
                            Text(Orion.score(store.orionCards[code]?.score), color = Pal.dim, modifier = Modifier.padding(end = 10.dp))
                        }
                    }
                    Button({ store.orionStart() }, Modifier.fillMaxWidth().padding(16.dp).height(50.dp), enabled = store.orionFactors.isNotEmpty() && store.orionPaper.isNotEmpty()) { Text("Start round") }
                }
            }
        }
    }
}

@Composable
private fun OrionBar(store: Store, onTap: (String) -> Unit) {
    // Tap a direction to fire it through the same commit() path as a drag-swipe.
    // Labels are the actual per-direction actions, in their action colors.
    Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("left", "up", "down", "right").forEach { dir ->
            val v = store.actionFor(dir)
            val col = store.actionColor(v)
            Column(
                Modifier.weight(1f).clickable { onTap(dir) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(DIR_ARROW[dir] ?: "", color = col, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Text(store.actionTitle(v), color = col, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
