/*
 * Runs a practice quiz over labelled examples for the store's current task, and shows those
 * examples in a grid or as single image cards. PracticeSheet shuffles the task's examples and
 * keeps up to eight of them. It takes answers from drag gestures or from the verdict bar, and both
 * go through answer(). The answer is scored against the example's stored answer and shown by
 * Feedback. Next moves on, and after the last card the sheet shows the final score. ExampleImage
 * loads the image and mask for each card asynchronously, and both the grid and the quiz use it.
 */
package com.altavel.sift

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AnswerTag(answer: String) {
    // Only "right" and "wrong" get their own colour; any other string, including "skip" or an
    // empty one, is shown as Unsure.
    val (color, label) = when (answer) {
        "right" -> Pal.ok to "Right"
        "wrong" -> Pal.bad to "Wrong"
        else -> Pal.unsure to "Unsure"
    }
    Text(
        label, modifier = Modifier
            .background(color, CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold
    )
}

/** Loads an example's image and mask, then draws it as a card. */
@Composable
fun ExampleImage(store: Store, example: Example) {
    // Keying on the example resets both images to null when the example changes, so the spinner
    // shows until the new base image loads.
    var base by remember(example) { mutableStateOf<Img?>(null) }
    var mask by remember(example) { mutableStateOf<Img?>(null) }
    // The mask is fetched only after the base image, and only when maskURL is non-null, so a card
    // without a mask draws with a null mask.
    LaunchedEffect(example) {
        base = store.loadImage(example.card.imageURL)
        example.card.maskURL?.let { mask = store.loadImage(it) }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        base?.let {
            // If either width or height is missing, both are replaced by the loaded image's w and
            // h, so a card with width 640 and no height takes both sizes from the image.
            CardImage(store, example.card.let { c ->
                if (c.width != null && c.height != null) c else c.copy(width = it.w.toDouble(), height = it.h.toDouble())
            }, it, mask, example.highlight, editable = false)
        } ?: CircularProgressIndicator(color = Pal.dim)
    }
}

/** A grid of labelled examples with cause + verdict. */
@Composable
fun ExamplesGrid(store: Store, examples: List<Example>) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Pairs the examples two to a row, so five examples make three rows and the last row holds
        // one.
        examples.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pair.forEach { example ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(170.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Pal.panel)
                        ) {
                            ExampleImage(store, example)
                            Box(Modifier.align(Alignment.TopStart).padding(6.dp)) {
                                AnswerTag(example.answer)
                            }
                            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp)) {
                                Chip(example.card.proposed, example.card.kind, 0.7f)
                            }
                        }
                        Text(example.why, color = Pal.dim, fontSize = 13.sp)
                    }
                }
                // Fills the empty half so a lone last example keeps half the width instead of
                // stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun PracticeSheet(store: Store) {
    // The quiz state is the shuffled deck, the position in it and the count of matching answers.
    var deck by remember { mutableStateOf(listOf<Example>()) }
    var index by remember { mutableIntStateOf(0) }
    var score by remember { mutableIntStateOf(0) }
    // picked stays null while an answer is awaited, and holds the scored answer while feedback is
    // shown.
    var picked by remember { mutableStateOf<String?>(null) }
    // drag holds the card's offset in pixels and is shared by the gesture handler and the graphics
    // layer.
    val drag = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density

    fun restart() {
        // Keeps at most eight examples: twenty give eight, three give three, and none lead to the
        // no-examples message.
        deck = store.examplesFor(store.task).shuffled().take(8)
        index = 0; score = 0; picked = null
        scope.launch { drag.snapTo(Offset.Zero) }
    }
    // Keying on Unit builds the first deck once, when the sheet enters composition.
    LaunchedEffect(Unit) { restart() }

    // getOrNull turns an index past the end into null, which the when below reads as the end of
    // the quiz.
    val current = deck.getOrNull(index)

    fun answer(button: String) {
        val ex = current ?: return
        // Ignores further answers while feedback for this card is showing.
        if (picked != null) return
        val action = store.actionFor(button)
        // A "label:" action counts as right only when it names the proposed text, so "label:cat"
        // on a card proposing "cat" gives "right". Any other action not in the map becomes "skip".
        val answer = if (action.startsWith("label:")) {
            if (ex.card.proposed.text == action.removePrefix("label:")) "right" else "wrong"
        } else mapOf("correct" to "right", "wrong" to "wrong", "unsure" to "unsure")[action] ?: "skip"
        if (answer == "skip") {
            // A skip moves to the next card without scoring it or showing feedback.
            index += 1; scope.launch { drag.snapTo(Offset.Zero) }; return
        }
        // The match is against the example's stored answer, so swiping "wrong" on an example
        // stored as "wrong" earns a point.
        if (answer == ex.answer) score += 1
        picked = answer
        scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
    }

    fun advance() {
        // Clearing picked brings the legend and verdict bar back for the next card.
        picked = null; scope.launch { drag.snapTo(Offset.Zero) }; index += 1
    }

    // The "3 / 8" counter appears only while a card is current.
    FullSheet("Practice · ${Titles.task(store.task)}${if (current != null) "   ${index + 1} / ${deck.size}" else ""}", onClose = { store.closeSheet() }) {
        when {
            // A non-empty deck with no current card means every card has been answered or skipped.
            current == null && deck.isNotEmpty() -> {
                Spacer(Modifier.weight(1f))
                Text("$score / ${deck.size}", fontSize = 56.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { restart() }, modifier = Modifier.weight(1f).height(48.dp)) { Text("Again") }
                    Button(onClick = { store.closeSheet() }, modifier = Modifier.weight(1f).height(48.dp)) { Text("Done") }
                }
            }
            current == null -> Text("No examples for this task.", color = Pal.dim, modifier = Modifier.padding(16.dp))
            else -> {
                if (Titles.question(current.card.kind).isNotEmpty()) {
                    Text(Titles.question(current.card.kind), fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp))
                }
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .pointerInput(current, picked) {
                            // The block is keyed on current, so each new card gets a fresh handler
                            // with total back at zero, and on picked, so the guard below holds
                            // while feedback shows.
                            if (picked != null) return@pointerInput
                            // total adds up the whole drag in pixels, and the card follows it
                            // live.
                            var total = Offset.Zero
                            detectDragGestures(
                                onDrag = { change, amount ->
                                    change.consume(); total += amount
                                    scope.launch { drag.snapTo(total) }
                                },
                                onDragEnd = {
                                    when {
                                        // The thresholds are in dp scaled to pixels, so at density
                                        // 2.75 a horizontal answer needs 41.25 px. Horizontal is
                                        // checked first, so a drag of (-50, -50) px counts as
                                        // "left". The directions go through store.actionFor just
                                        // as the bar buttons do.
                                        total.x <= -15f * density -> answer("left")
                                        total.x >= 15f * density -> answer("right")
                                        total.y <= -12f * density -> answer("up")
                                        // A drag too short for any threshold falls to the else
                                        // branch and springs back.
                                        total.y >= 12f * density -> answer("down")
                                        else -> scope.launch { drag.animateTo(Offset.Zero, tween(180)) }
                                    }
                                    total = Offset.Zero
                                },
                                onDragCancel = { total = Offset.Zero; scope.launch { drag.snapTo(Offset.Zero) } }
                            )
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only the image follows the drag; the chip stays in place.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // The rotation is one degree per 25 dp of horizontal drag, so a
                                // drag 100 dp to the right tilts the card 4 degrees.
                                translationX = drag.value.x
                                translationY = drag.value.y
                                rotationZ = (drag.value.x / density) / 25f
                            }
                    ) {
                        ExampleImage(store, current)
                    }
                    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)) {
                        Chip(current.card.proposed, current.card.kind)
                    }
                }
                // Copying picked into a local allows the smart cast to a non-null String.
                val p = picked
                if (p != null) {
                    // Feedback takes the place of the answer controls until Next calls advance.
                    Feedback(current, p) { advance() }
                } else {
                    Column(Modifier.fillMaxWidth().background(Pal.panel).navigationBarsPadding()) {
                        Legend(store)
                        VerdictBar(store, enabled = true) { answer(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Feedback(example: Example, picked: String, onNext: () -> Unit) {
    // correct uses the same comparison as the scoring in answer().
    val correct = picked == example.answer
    Column(
        Modifier.fillMaxWidth().background(Pal.panel).padding(16.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (correct) "✓" else "✕", color = if (correct) Pal.ok else Pal.bad,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(if (correct) "Correct" else "Incorrect", modifier = Modifier.weight(1f),
                color = if (correct) Pal.ok else Pal.bad, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            AnswerTag(example.answer)
        }
        // The explanation line is left out when the example has no text for why.
        if (example.why.isNotEmpty()) Text(example.why, fontSize = 16.sp)
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Next →") }
    }
}
