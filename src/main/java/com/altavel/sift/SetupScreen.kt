/*
 * Builds the setup screen where the user picks an area and then one of its tasks from a server
 * before starting a session, reading and writing all state through a shared Store. SetupScreen
 * asks the store to load areas when it enters composition, shows areas and, once an area is
 * chosen, that area's tasks in a single lazy list, and enables the bottom confirm button from
 * store flags. While the area list is empty, a centered overlay is chosen from the offline and
 * connecting flags; one of them is ServerProblem, where the user can edit the server address and
 * retry. MessageHost turns each store message into a snackbar, and SectionHeader and SetupRow draw
 * the list pieces.
 */
package com.altavel.sift

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Server setup: choose an area, then one of its tasks. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(store: Store) {
    // Keyed on Unit, so areas load once each time the screen enters composition, not on every
    // recomposition; leaving the screen and coming back loads them again.
    LaunchedEffect(Unit) { store.loadAreas() }

    Scaffold(
        containerColor = Pal.bg,
        topBar = {
            TopAppBar(
                title = { Text("Examplecorp Sift") },
                navigationIcon = {
                    if (store.area.isNotEmpty()) {
                        // An empty area string means no area is chosen, so Back appears only after
                        // the user has picked one.
                        TextButton(onClick = { store.goBack() }) { Text("‹ Back") }
                    }
                },
                actions = {
                    TextButton(onClick = { store.sheet = Sheet.Settings }) { Text("⚙") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Pal.bg),
            )
        },
        bottomBar = {
            Surface(color = Pal.bg) {
                // Whether the button is enabled and what it says both come from the store, so this
                // screen never decides by itself when a session can start.
                PrimaryButton(
                    enabled = store.canConfirm,
                    onClick = { store.start() },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                ) { Text(store.confirmLabel, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
            }
        },
        snackbarHost = { MessageHost(store) },
    ) { pad ->
        // Areas, then the chosen area's tasks, in one lazy list.
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // The list is only built when there are areas; otherwise the overlays below fill the
            // same box.
            if (store.areas.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    item { SectionHeader("AREAS") }
                    // Keys are prefixed because areas and tasks share one LazyColumn, and keys
                    // there must be unique: an area "x" and a task "x" become "a/x" and "t/x"
                    // instead of clashing.
                    items(store.areas.size, key = ItemKey({ "a/${it.area}" }, store.areas),
                        contentType = ItemContentType(NullContentType, store.areas)) { i ->
                        AreaItemContent(store.areas, store)(this, i)
                    }
                    // Tasks are only listed after an area is chosen, which matches the Back button
                    // rule above.
                    if (store.area.isNotEmpty()) {
                        item { SectionHeader("TASKS") }
                        items(store.tasks.size, key = ItemKey({ "t/${it.task}" }, store.tasks),
                            contentType = ItemContentType(NullContentType, store.tasks)) { i ->
                            TaskItemContent(store.tasks, store)(this, i)
                        }
                    }
                }
            }

            // Overlay state: centered in the same space the lists occupy.
            if (store.offline && store.areas.isEmpty()) {
                // The overlay branches are checked in order and only apply while there are no
                // areas. Offline wins even while a retry is connecting, so ServerProblem stays up
                // and shows its own "Connecting…" state. Not offline and not connecting gives the
                // empty-server text. Anything else, meaning still connecting, gives the spinner.
                ServerProblem(store, Modifier.align(Alignment.Center))
            } else if (store.areas.isEmpty() && !store.connecting) {
                // Connected, but the server has no areas yet.
                Text(
                    "No areas on the server yet. Tap Rescan.",
                    modifier = Modifier.align(Alignment.Center),
                    color = Pal.dim,
                )
            } else if (store.areas.isEmpty()) {
                // This spinner branch is reached only when areas are empty, the store is not
                // offline, and it is connecting.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Pal.dim)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Connecting to ${store.server}",
                        color = Pal.dim, textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** Icon button that calls [onClick]. */
@Composable
fun HelpButton(onClick: () -> Unit) {
    // This shows a gear glyph as text rather than an icon resource, and leaves what a tap does to
    // the caller.
    IconButton(onClick = onClick) { Text("⚙", fontSize = 20.sp) }
}

/**
 * Shows the store's pending message as a snackbar, then clears it.
 */
@Composable
fun MessageHost(store: Store) {
    val host = remember { SnackbarHostState() }
    // Keyed on the message value. When a new message replaces the one on screen, this effect is
    // cancelled while showSnackbar is still suspended, so the reset to null is skipped and the new
    // message is shown next.
    LaunchedEffect(store.message) {
        store.message?.let {
            host.showSnackbar(it)
            // This line runs only after the snackbar is dismissed or times out. Clearing the
            // message then re-runs the effect with null, which does nothing.
            store.message = null
        }
    }
    SnackbarHost(host)
}

// --- shared small composables ---------------------------------------------

@Composable
internal fun SectionHeader(label: String) {
    // Labels are uppercased here, so callers may pass any case.
    Text(
        label.uppercase(),
        color = Pal.dim,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp),
    )
}

/**
 * A tappable list row with a selection mark, a label, an optional Edit button and a count,
 * followed by a divider. The label takes all leftover width, so the count stays at the right edge.
 */
@Composable
internal fun SetupRow(
    label: String,
    count: Int,
    selected: Boolean,
    onButton: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Radio indicator
            if (selected) {
                Icon(Icons.Filled.CheckCircle, null, tint = Pal.acc, modifier = Modifier.size(22.dp))
            } else {
                // Hollow ring for an unselected row. In the 22dp box the radius is 11dp - 2dp =
                // 9dp, and with a 1.5dp stroke the outer edge sits at 9.75dp, inside the box.
                Box(
                    Modifier
                        .size(22.dp)
                        .drawBehind { drawCircle(Pal.dim, radius = size.minDimension / 2 - 2.dp.toPx(), style = Stroke(width = 1.5.dp.toPx())) }
                )
            }
            Text(
                label,
                color = if (selected) Pal.acc else Color.White,
                fontSize = 17.sp,
                modifier = Modifier.weight(1f),
            )
            // The Edit button appears only when onButton is given, and its tap stays separate from
            // the row's onClick.
            if (onButton != null) {
                OutlinedButton(
                    onClick = onButton,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    modifier = Modifier.height(30.dp),
                ) { Text("Edit", fontSize = 13.sp) }
            }
            Text(count.toString(), color = Pal.dim, fontSize = 15.sp)
            Spacer(Modifier.width(2.dp))
        }
        // The 48dp inset is 16dp row padding + 22dp indicator + 10dp spacing, so the divider
        // starts under the label.
        HorizontalDivider(color = Pal.line, modifier = Modifier.padding(start = 48.dp))
    }
}

/**
 * Shown when no Sift server is reachable: explains the requirement, lets the user
 * re-enter the server address and retry, and links to the settings sheet.
 */
@Composable
fun ServerProblem(store: Store, modifier: Modifier = Modifier) {
    // Keyed on store.server, so edits to the field stay local until Retry, and they are replaced
    // whenever the store's server address changes.
    var url by remember(store.server) { mutableStateOf(store.server) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Can't reach the Sift server", fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
        Text(
            "Examplecorp Sift works with your own Sift server on your local network. Make " +
                "sure the server is running and this device is on the same network, or " +
                "enter the server's address below.",
            color = Pal.dim, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        // The store's error text is shown only when it is non-empty.
        if (store.error.isNotEmpty()) {
            Text(store.error, color = Pal.bad, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server URL") },
            placeholder = { Text("http://192.168.1.20:8000") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false, keyboardType = KeyboardType.Uri,
            ),
        )
        // Disabled while connecting, so repeated taps cannot start overlapping retries. The
        // field's current text, not store.server, is passed to retry.
        Button(
            enabled = !store.connecting,
            onClick = { store.retry(url) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            Text(if (store.connecting) "Connecting…" else "Retry", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // This opens the same settings sheet as the top bar action.
        TextButton(onClick = { store.sheet = Sheet.Settings }) { Text("Advanced settings…") }
    }
}
