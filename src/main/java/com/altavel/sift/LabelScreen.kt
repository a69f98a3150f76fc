/*
 * Runs the swipe-to-label review screen: a progress bar, the question, the current card's image
 * with its label overlay, a legend and a bottom bar of either verdict buttons or edit controls. A
 * drag on the card, or a tap on a verdict button, becomes a direction; `store.actionFor` turns
 * that direction into a verdict that `commit` animates and passes to `store.act`. In edit mode the
 * card gesture becomes pinch-zoom and pan, and `CardImage` hands touches to `cardDragHandler`
 * while `drawOverlay` draws boxes or points from the edit state. `drawHighlight` outlines any
 * referenced boxes or points on top of everything else.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Offsets in dp that a verdict button gives the card. `button` multiplies them by density to get
 * pixels, and `commit` then flies the card to four times that distance.
 */
val DIR_OFFSET = mapOf(
    "right" to Offset(120f, 0f),
    "left" to Offset(-120f, 0f),
    "up" to Offset(0f, -120f),
    "down" to Offset(0f, 120f),
)
/**
 * Arrow glyphs keyed by the same direction names as `DIR_OFFSET`, shown in the legend and on the
 * verdict buttons.
 */
val DIR_ARROW = mapOf("right" to "→", "left" to "←", "up" to "↑", "down" to "↓")

// Maps a drag vector to a swipe direction, or null while it is below the threshold.
fun dirFor(dx: Float, dy: Float): String? {
    // Callers pass dp values, so the card must move 20 dp along its larger axis before any
    // direction counts.
    if (max(abs(dx), abs(dy)) < 20f) return null
    // When the two axes are equal the horizontal one wins, so (30, -30) gives "right" and (10,
    // -25) gives "up"; screen y grows downward, so a negative dy means up.
    return if (abs(dx) >= abs(dy)) { if (dx > 0) "right" else "left" } else if (dy < 0) "up" else "down"
}

/**
 * Composes the labeling screen from `store` and keeps its own gesture and animation state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LabelScreen(store: Store) {
    val density = LocalDensity.current.density
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Card drag offset in pixels; the card's translation, its tilt and the direction preview are
    // all derived from it.
    val drag = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // True while an accepted card is flying off screen; drag handlers and the preview ignore input
    // while it is set.
    var flying by remember { mutableStateOf(false) }
    // Edit-mode zoom factor and pan offset, reset to 1 and zero on a new card or a double tap.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Time of the previous tap in milliseconds, used to spot a double tap.
    var lastTap by remember { mutableLongStateOf(0L) }
    val card = store.card
    val editing = store.edit != null
    // Returns the card to rest: clears `flying`, snaps the drag to zero and drops any zoom or pan.
    fun reset() { flying = false; scope.launch { drag.snapTo(Offset.Zero) }; zoom = 1f; pan = Offset.Zero }
    
    // `d` is the release offset in pixels and sets the direction in which an accepted card flies
    // away.
    fun commit(verdict: String, d: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // A "wrong" verdict slides the card back to centre instead of throwing it off screen, and
        // does not wait for `store.act`.
        if (verdict == "wrong") {
            scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
            store.act(verdict)
        } else {
            // Any other verdict sets `flying` first, so gestures stop at once, then animates the
            // card out to four times its release offset over 180 ms.
            flying = true
            scope.launch { drag.animateTo(d * 4f, tween(180)) }
            // Once the job from `store.act` has finished, this resets only if the swiped card is
            // still shown; if a new card has arrived, the keyed effect below has already reset.
            scope.launch { val uid = store.card?.uid; store.act(verdict).join(); if (flying && store.card?.uid == uid) reset() }
        }
    }
    // Handles a verdict button. It is ignored with no card, while the store is busy, or in edit
    // mode.
    fun button(s: String) {
        if (store.card != null && !store.busy && !editing) {
            val d = DIR_OFFSET[s] ?: Offset.Zero
            commit(store.actionFor(s), d * density)
        }
    }
    
    // Resets the state each time the card's uid or tier changes, so a new or re-tiered card starts
    // centred and unzoomed.
    LaunchedEffect(card?.uid, card?.tier) { reset() }
    // When a sheet closes, a card left dragged but not flying springs back to centre.
    LaunchedEffect(store.sheet) { if (store.sheet == null && !flying) drag.animateTo(Offset.Zero, tween(180)) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(store) },
                navigationIcon = { TopBarNavigation(store) },
                actions = { TopBarActions(store) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Pal.bg),
            )
        },
        snackbarHost = { MessageHost(store) },
        containerColor = Pal.bg,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
            // Fraction reviewed for the 3 dp progress bar; 0 when the total is 0, and clamped
            // below so it never overfills.
            val pf = if (store.progress.total > 0) store.progress.reviewed.toFloat() / store.progress.total else 0f
            Box(Modifier.fillMaxWidth().height(3.dp).background(Pal.line)) {
                Box(Modifier.fillMaxWidth(pf.coerceIn(0f, 1f)).height(3.dp).background(Pal.acc))
            }
            // Question header for the current card.
            val q = when {
                card == null -> ""
                // The "orion" area takes its question from the task code; every other area takes
                // it from the card kind.
                store.area == "orion" -> Orion.question(Orion.code(store.task))
                else -> Titles.question(card.kind)
            }
            if (card != null && q.isNotEmpty()) Text(q, Modifier.fillMaxWidth().background(Pal.panel)
                .padding(horizontal = 12.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp, textAlign = TextAlign.Center)
            // Card area; it takes all height left between the header and the legend.
            Box(
                Modifier.weight(1f).fillMaxWidth().clipToBounds()
                    .pointerInput(editing) {
                        // The block is keyed on `editing`, so it restarts when edit mode toggles:
                        // the drag detector runs only outside edit mode, the transform detector
                        // only inside it, and the tap detector always.
                        coroutineScope {
                            // Drag start stops any running spring-back, and each move snaps the
                            // offset forward by the delta so the card follows the finger.
                            if (!editing) launch {
                                detectDragGestures(
                                    onDragStart = { if (!flying) scope.launch { drag.stop() } },
                                    onDrag = { change, amount ->
                                        change.consume()
                                        if (!flying) scope.launch { drag.snapTo(drag.value + amount) }
                                    },
                                    onDragEnd = {
                                        if (!flying && store.card != null && !editing) {
                                            // The drag is converted to dp before the threshold
                                            // test; a release under 20 dp springs back, and
                                            // anything further commits that direction's verdict.
                                            val d = drag.value
                                            val dir = dirFor(d.x / density, d.y / density)
                                            if (dir != null) commit(store.actionFor(dir), d)
                                            else scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
                                        }
                                    },
                                    onDragCancel = { if (!flying) scope.launch { drag.animateTo(Offset.Zero, tween(180)) } },
                                )
                            }
                            // Pinch zoom is clamped to 1 to 6, and pan builds up from each
                            // gesture's delta.
                            if (editing) launch {
                                detectTransformGestures { _, panChange, z, _ ->
                                    zoom = (zoom * z).coerceIn(1f, 6f); pan += panChange
                                    // At zoom 1 any pan is dropped, so the image cannot drift
                                    // while unzoomed.
                                    if (zoom == 1f) pan = Offset.Zero
                                }
                            }
                            launch {
                                // Two taps within 350 ms clear zoom and pan.
                                detectTapGestures(onTap = {
                                    val now = System.currentTimeMillis()
                                    if (now - lastTap < 350) { zoom = 1f; pan = Offset.Zero }
                                    lastTap = now
                                })
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                val img = store.image
                when {
                    // The image is shown only when both a card and its image are loaded; otherwise
                    // the screen shows, in this order, the done text, the offline panel or a
                    // spinner.
                    card != null && img != null -> Box(
                        Modifier.fillMaxSize().graphicsLayer {
                            scaleX = zoom
                            scaleY = zoom
                            // Edit pan and swipe drag add together, so both move the card.
                            translationX = pan.x + drag.value.x
                            translationY = pan.y + drag.value.y
                            // The card tilts one degree per 25 dp of horizontal drag; for example,
                            // 100 dp gives 4 degrees.
                            rotationZ = drag.value.x / density / 25f
                        },
                        contentAlignment = Alignment.Center,
                    ) { CardImage(store, card, img, store.mask) }
                    store.done -> Text("Done", color = Pal.dim, fontSize = 28.sp)
                    store.offline -> Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Can't reach the Sift server", fontWeight = FontWeight.Bold, fontSize = 22.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(6.dp))
                        // With no error text, the server address is shown.
                        Text(store.error.ifEmpty { store.server }, color = Pal.dim, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { store.retryNext() }) { Text("Retry") }
                        TextButton(onClick = { store.sheet = Sheet.Settings }) { Text("Settings") }
                    }
                    else -> CircularProgressIndicator(color = Pal.dim)
                }
                // Metadata line, label chip and direction preview appear only over a card.
                if (card != null) {
                    Text(meta(card), color = Pal.dim, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        modifier = Modifier.align(Alignment.TopStart).padding(8.dp))
                    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)) {
                        // In the "orion" area the chip shows the card's score as a class;
                        // elsewhere it shows the proposed label, or the label being edited.
                        if (store.area == "orion") Chip(JV.Str(Orion.score(card.score)), "class")
                        else Chip(if (editing) editLabel(store, card) else card.proposed, card.kind)
                    }
                    // Direction preview while the card is dragged.
                    run {
                        // Preview of the verdict the current drag would give. Its opacity grows
                        // with the larger axis, so 50 dp gives 0.5 and 100 dp or more gives full
                        // opacity; it is hidden while flying.
                        val d = drag.value / density
                        val dir = dirFor(d.x, d.y)
                        if (dir != null && !flying) {
                            val a = store.actionFor(dir)
                            Text(store.actionTitle(a), color = store.actionColor(a),
                                fontWeight = FontWeight.Bold, fontSize = 24.sp,
                                modifier = Modifier.align(Alignment.TopCenter).padding(top = 14.dp)
                                    .alpha(min(1f, max(abs(d.x), abs(d.y)) / 100f))
                                    .border(2.dp, store.actionColor(a), RoundedCornerShape(10.dp))
                                    .padding(horizontal = 16.dp, vertical = 4.dp))
                        }
                    }
                }
            }
            Legend(store)
            Box(Modifier.fillMaxWidth().background(Pal.panel).navigationBarsPadding()) {
                // In edit mode the edit controls replace the verdict buttons, and the verdict
                // buttons are disabled while there is no card.
                if (editing) EditBar(store) else VerdictBar(store, card != null) { s -> button(s) }
            }
        }
    }
}

/**
 * Builds a label for the chip from the edit state: a boxes object for "boxes" cards, and a points
 * object for every other kind. With no edit in progress it returns the proposed label.
 */
fun editLabel(store: Store, c: Card): JV {
    val e = store.edit ?: return c.proposed
    return if (c.kind == "boxes") JV.obj(
        "boxes" to JV.Arr(e.boxes.map { b -> JV.Arr(b) })
    ) else JV.obj(
        "points" to JV.Arr(e.points.map { p -> JV.Arr(p) })
    )
}

/**
 * One-line card summary joined by " · ". It holds source and id, split when non-empty, tier unless
 * "new", and the proposer unless "dataset", with confidence to two decimals (for example "model
 * 0.88"); blank parts are dropped.
 */
fun meta(c: Card): String = buildList {
    add(c.source); add(c.id); c.split?.takeIf { it.isNotEmpty() }?.let { add(it) }
    if (c.tier != "new") add(c.tier)
    if (c.proposedBy != "dataset") add(c.proposedBy + (c.confidence?.let { " %.2f".format(it) } ?: ""))
}.filter { it.isNotEmpty() }.joinToString(" · ")

@Composable
fun Legend(store: Store) {
    // Legend order is right, left, up, down; each entry pairs an arrow with the title and colour
    // of that direction's current action.
    val items = listOf("right", "left", "up", "down").map {
        val a = store.actionFor(it)
        Triple(DIR_ARROW[it], store.actionTitle(a), store.actionColor(a))
    }
    Row(Modifier.fillMaxWidth().background(Pal.panel).padding(vertical = 6.dp), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top) {
        for ((a, t, c) in items) Text("$a $t", color = c, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, modifier = Modifier.padding(horizontal = 7.dp))
    }
}

/**
 * Bottom row of four equal-width verdict buttons. `onClick` receives the direction, not the
 * action, and `enabled` greys every button at once.
 */
@Composable
fun VerdictBar(store: Store, enabled: Boolean, onClick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The buttons run left, up, down, right; only the right button puts its arrow after the
        // title.
        listOf("left", "up", "down", "right").forEach { s ->
            val a = store.actionFor(s); val c = store.actionColor(a)
            Button(
                onClick = { onClick(s) }, modifier = Modifier.weight(1f).height(44.dp),
                enabled = enabled, shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.copy(alpha = 0.18f),
                    contentColor = c, disabledContainerColor = c.copy(alpha = 0.08f),
                    disabledContentColor = c.copy(alpha = 0.4f)),
                contentPadding = PaddingValues(horizontal = 2.dp),
            ) { Text(if (s == "right") "${store.actionTitle(a)} →"
                     else "${DIR_ARROW[s]} ${store.actionTitle(a)}",
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
    }
}

/**
 * Edit-mode controls: an optional class picker, then OK, reject and save buttons.
 */
@Composable
private fun EditBar(store: Store) {
    var classOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val c = store.card
        // The class picker appears only for "boxes" cards with at least two classes, and the
        // chosen class goes to `store.setEditClass`.
        if (c?.kind == "boxes" && store.classes.size >= 2) Box {
            TextButton(onClick = { classOpen = true }) { Text("${store.edit?.cls ?: ""} ▾", maxLines = 1) }
            DropdownMenu(expanded = classOpen, onDismissRequest = { classOpen = false }) {
                store.classes.forEach { cls -> DropdownMenuItem(text = { Text(cls) }, onClick = { store.setEditClass(cls); classOpen = false }) }
            }
        }
        Spacer(Modifier.weight(1f))
        // OK calls only `cancelEdit`; ✕ calls `cancelEdit` and then submits "wrong" with no label;
        // ✓ calls `saveEdit`.
        OutlinedButton(onClick = { store.cancelEdit() }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("OK") }
        OutlinedButton(onClick = { store.cancelEdit(); store.submit("wrong", null) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("✕") }
        Button(onClick = { store.saveEdit() }, contentPadding = PaddingValues(horizontal = 14.dp)) { Text("✓") }
    }
}

/**
 * Label badge whose main text depends on `kind`: a count of boxes or points, the count or value
 * field, the class text, or the raw JSON. `scale` scales the padding and font sizes.
 */
@Composable
fun Chip(label: JV, kind: String, scale: Float = 1f) {
    // A "value" label may be a bare number or an object with a "value" field; missing fields give
    // an empty string or a count of 0.
    val (main, sub) = when (kind) {
        "boxes" -> (label.get("boxes")?.arr?.size ?: 0).toString() to "boxes"
        "count" -> (label.get("count")?.text ?: "") to "count"
        "class" -> label.text to ""
        "value" -> (if (label.isNum()) label.text else label.get("value")?.text ?: "") to "value"
        "points" -> (label.get("points")?.arr?.size ?: 0).toString() to "points"
        "mask" -> "mask" to ""
        else -> label.json to ""
    }
    // Count, value and class badges use a 34 sp main text instead of 18 sp.
    val big = kind in setOf("count", "value", "class")
    Column(
        Modifier.padding(horizontal = 16.dp)
            .background(Pal.bg.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
            .border(1.dp, Pal.line, RoundedCornerShape(12.dp))
            .padding(horizontal = (14 * scale).dp, vertical = (8 * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(main, fontWeight = FontWeight.Bold, fontSize = (if (big) 34 else 18).times(scale).sp,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 3)
        if (sub.isNotEmpty()) Text(sub, color = Pal.dim, fontSize = (12 * scale).sp)
    }
}

/**
 * Draws the image at the largest size that keeps its aspect ratio, with the optional mask
 * stretched over it and the label overlay drawn on a canvas of the same size.
 */
@Composable
fun CardImage(store: Store, card: Card, image: Img, mask: Img?, highlight: JV? = null, editable: Boolean = true) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Sizes below 1 are raised to 1 so the scale never divides by zero.
        val iw = max(image.w, 1).toFloat()
        val ih = max(image.h, 1).toFloat()
        // Fit scale in dp per image pixel; for example, a 1000×500 image in a 400×400 area gets
        // 0.4 and is drawn at 400×200 dp.
        val scale = min(maxWidth.value / iw, maxHeight.value / ih)
        // Label coordinates are read in the card's declared width and height, and fall back to the
        // image's pixel size when those are absent.
        val w = card.width ?: image.w.toDouble()
        val h = card.height ?: image.h.toDouble()
        val canEdit = editable && store.edit != null
        // The touch handler restarts when edit permission or the card changes; it is passed the
        // label-space size for its coordinates.
        Box(
            Modifier.size((iw * scale).dp, (ih * scale).dp)
                .pointerInput(canEdit, card.uid) { cardDragHandler(canEdit, card, store, w, h) },
        ) {
            Image(image.bitmap, null, contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize())
            mask?.let { Image(it.bitmap, null, contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize()) }
            Canvas(Modifier.fillMaxSize()) {
                // When `editable` is false, no edit state is drawn even if an edit is in progress.
                drawOverlay(store, card, w, h, if (editable) store.edit else null, highlight, measurer)
            }
        }
    }
}

/**
 * Picks a palette colour for a class: its index in `store.classes`, or for an unknown name the sum
 * of its code points, taken modulo the palette size. A missing class uses the name "undefined".
 */
private fun classColor(store: Store, cls: JV?): Color {
    val s = cls?.text ?: "undefined"
    val idx = store.classes.indexOf(s).takeIf { it >= 0 } ?: s.codePoints().toArray().sum()
    return Pal.classes[idx % Pal.classes.size]
}

/**
 * Draws boxes or points in label coordinates scaled to the canvas, then any highlight. With edit
 * state `e` it draws the edited shapes; otherwise it draws the proposed label after `store.norm`
 * scaling.
 */
private fun DrawScope.drawOverlay(store: Store, card: Card, w: Double, h: Double, e: EditState?, hl: JV?,
                                  measurer: TextMeasurer) {
    // `kx` and `ky` convert label units to canvas pixels.
    val kx = (size.width / w).toFloat(); val ky = (size.height / h).toFloat()
    // Stroke width is 1/300 of the label's larger side, in canvas pixels; for example, 1200×900
    // label units give 4 units times the smaller scale factor.
    val sw = (max(w, h) / 300).toFloat() * min(kx, ky)
    if (card.kind == "boxes") {
        val rawBoxes: List<List<JV>>; val sx: Double; val sy: Double
        // Edited boxes are already in label units, so they use a factor of 1; proposed boxes take
        // factors from `store.norm`.
        if (e != null) { rawBoxes = e.boxes; sx = 1.0; sy = 1.0 }
        else { val b = card.proposed.get("boxes")?.arr ?: emptyList(); val s = store.norm(b, w, h); sx = s.first; sy = s.second; rawBoxes = b.map { it.arr ?: emptyList() } }
        for (b in rawBoxes) {
            // A box is [x, y, w, h, optional class]; entries shorter than 4 are skipped, and a
            // non-numeric field counts as 0.
            if (b.size < 4) continue
            val x = ((b[0].num ?: 0.0) * sx).toFloat() * kx; val y = ((b[1].num ?: 0.0) * sy).toFloat() * ky
            val bw = ((b[2].num ?: 0.0) * sx).toFloat() * kx; val bh = ((b[3].num ?: 0.0) * sy).toFloat() * ky
            val cls = if (b.size > 4) b[4] else null
            val col = classColor(store, cls)
            drawRect(col.copy(alpha = 0.13f), Offset(x, y), Size(bw, bh))
            drawRect(col, Offset(x, y), Size(bw, bh), style = Stroke(sw))
            // Class names are drawn just above a box only when more than one class exists.
            if (b.size > 4 && store.classes.size > 1) {
                // The text size is at least 9 pixels or 7 stroke widths, converted to sp by
                // dividing by density.
                val lstyle = TextStyle(color = col, fontWeight = FontWeight.Bold, fontSize = (max(9f, 7f * sw) / density).sp)
                val layout = measurer.measure(b[4].text, lstyle)
                drawText(layout, topLeft = Offset(x + sw, y - sw - layout.size.height))
            }
        }
        // The active corner handle, if any, is drawn as a white dot with a black ring.
        e?.corner?.let { c ->
            val p = Offset(c.x * kx, c.y * ky)
            drawCircle(Color.White, radius = sw * 3, center = p)
            drawCircle(Color.Black, radius = sw * 3, center = p, style = Stroke(sw / 2))
        }
        // The rectangle being drawn during an edit drag is shown with a dashed white outline.
        e?.drag?.let { dr ->
            val p = Offset(dr.left * kx, dr.top * ky); val s2 = Size(dr.width * kx, dr.height * ky)
            drawRect(Color.White, p, s2, style = Stroke(sw, pathEffect = PathEffect.dashPathEffect(floatArrayOf(sw * 3, sw * 3))))
        }
    } else if (card.kind == "points") {
        val pts: List<List<JV>>; val ux: Double; val uy: Double
        if (e != null) { pts = e.points; ux = 1.0; uy = 1.0 }
        else { val p = card.proposed.get("points")?.arr ?: emptyList(); val s = store.norm(p, w, h); ux = s.first; uy = s.second; pts = p.map { it.arr ?: emptyList() } }
        // Point markers have a radius of at least 3 pixels, or three stroke widths.
        val r = max(3f, sw * 3)
        for (p in pts) {
            if (p.size < 2) continue
            val c = Offset(((p[0].num ?: 0.0) * ux).toFloat() * kx, ((p[1].num ?: 0.0) * uy).toFloat() * ky)
            drawCircle(Pal.hex("ff2d55"), radius = r, center = c)
            drawCircle(Color.White, radius = r, center = c, style = Stroke(max(1f, sw / 1.5f)))
        }
    }
    // The highlight is drawn last so it lies over every box and point.
    hl?.let { drawHighlight(store, card, it, kx, ky, w, h, sw) }
}

/**
 * Gathers every box or point that `hl` refers to into label units, then draws each one in cyan: a
 * dashed rectangle for four values, a ring for two.
 */
private fun DrawScope.drawHighlight(store: Store, card: Card, hl: JV, kx: Float, ky: Float, w: Double, h: Double, sw: Float) {
    val col = Pal.hex("00e5ff")
    val refs = mutableListOf<List<Double>>()
    // Collect [x,y,w,h] or [x,y] refs from a box, a point, an index into the proposed areas, or nested lists and objects.
    fun collect(jv: JV) {
        // An integer is an index into the proposed boxes, or into the points when there are no
        // boxes; an index out of range adds nothing. Its first four numbers are scaled like the
        // overlay, with even positions taking the x factor and odd positions the y factor.
        if (jv.int != null && jv.isNum()) {
            val areas = (card.proposed.get("boxes")?.arr ?: card.proposed.get("points")?.arr ?: emptyList())
            val ix = jv.int!!
            if (ix in areas.indices) {
                val a = areas[ix].arr ?: emptyList()
                val s = store.norm(areas, w, h)
                refs.add(a.take(4).mapNotNull { it.num }.mapIndexed { i, num -> num * (if (i % 2 == 0) s.first else s.second) })
            }
            return
        }
        val l = jv.arr
        if (l != null) {
            // A list counts as a ref when its first four items are numbers, or when it has exactly
            // two items that are both numbers. Any other list, such as one of three numbers, is
            // walked item by item, so an integer inside it is read as an index.
            val lead = l.take(4).takeWhile { it.isNum() }
            val nums = (if (lead.size == 4 || (lead.size >= 2 && l.size == 2)) lead else emptyList()).mapNotNull { it.num }
            if (nums.size == 4 || nums.size == 2) {
                // Values no greater than 1 are read as fractions of the label size; for example,
                // [0.1, 0.2, 0.3, 0.4] with w=1000 and h=500 becomes [100, 100, 300, 200].
                val norm = (nums.maxOrNull() ?: 2.0) <= 1.0
                refs.add(nums.mapIndexed { i, n -> n * (if (norm) (if (i % 2 == 0) w else h) else 1.0) })
            } else l.forEach { collect(it) }
            return
        }
        // Objects are searched under these keys in this order, so a single highlight can hold
        // several kinds of ref.
        for (k in listOf("box", "boxes", "point", "points", "index")) jv.get(k)?.let(::collect)
    }
    collect(hl)
    // Dash width is at least 2 pixels; each rectangle is grown by one dash width on every side so
    // the outline does not hide the box edge.
    val dash = max(2f, 1.6f * sw)
    for (b in refs) when {
        b.size >= 4 -> drawRect(col, Offset((b[0] * kx - dash).toFloat(), (b[1] * ky - dash).toFloat()),
            Size((b[2] * kx + dash * 2).toFloat(), (b[3] * ky + dash * 2).toFloat()),
            style = Stroke(dash, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash * 2, dash))))
        // Point rings have a radius of at least 8 pixels, or six stroke widths.
        b.size >= 2 -> drawCircle(col, radius = max(8f, sw * 6), center = Offset((b[0] * kx).toFloat(), (b[1] * ky).toFloat()), style = Stroke(dash))
    }
}
