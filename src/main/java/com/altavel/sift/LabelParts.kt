/*
 * The label screen's top bar pieces and the touch handler that edits boxes and points on a card.
 */
package com.altavel.sift

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The task's title over the reviewed and own counts. */
@Composable
fun TopBarTitle(store: Store) {
    Column {
        Text(Titles.task(store.task), fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        val p = store.progress
        Text("${p.reviewed} / ${p.total} reviewed · ${p.mine} mine", color = Pal.dim, fontSize = 12.sp)
    }
}

/** Back to the setup screen. */
@Composable
fun TopBarNavigation(store: Store) {
    IconButton(onClick = { store.stop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}

@Composable
fun RowScope.TopBarActions(store: Store) {
    TextButton(onClick = { store.undo() }, enabled = !store.busy) { Text("Undo") }
    TextButton(onClick = { store.showInstructions() }) { Text("Help") }
    TextButton(onClick = { store.openStats() }) { Text("Stats") }
}

/**
 * While editing, a tap goes to store.editTap and, on box cards, a drag draws a box; positions are
 * turned from the touched area's pixels into the card's [w] × [h] label space.
 */
suspend fun PointerInputScope.cardDragHandler(canEdit: Boolean, card: Card, store: Store, w: Double, h: Double) {
    if (!canEdit) return
    fun at(p: Offset) = Offset((p.x * w / size.width).toFloat(), (p.y * h / size.height).toFloat())
    coroutineScope {
        // Started at once, so the touch that starts this handler is not missed.
        launch(start = CoroutineStart.UNDISPATCHED) { detectTapGestures { store.editTap(at(it)) } }
        if (card.kind == "boxes") launch(start = CoroutineStart.UNDISPATCHED) {
            var start = Offset.Zero
            var rect: Rect? = null
            detectDragGestures(
                onDragStart = { start = at(it); rect = null },
                onDrag = { change, _ ->
                    change.consume()
                    val p = at(change.position)
                    rect = Rect(minOf(start.x, p.x), minOf(start.y, p.y), maxOf(start.x, p.x), maxOf(start.y, p.y))
                    store.setEditDrag(rect)
                },
                onDragEnd = { rect?.let { store.addBox(it) } ?: store.setEditDrag(null) },
                onDragCancel = { store.setEditDrag(null) },
            )
        }
    }
}
