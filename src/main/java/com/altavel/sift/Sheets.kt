/*
 * The full-screen sheets drawn over a screen: instructions with examples, the agreement report with
 * export, settings, the class correction picker and about.
 */
package com.altavel.sift

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** A sheet covering the screen: a title row with a close button over [content]. */
@Composable
fun FullSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The surface gives its content the theme's text colour on the dark background.
    Surface(Modifier.fillMaxSize(), color = Pal.bg) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close") }
            }
            HorizontalDivider(color = Pal.line)
            content()
        }
    }
}

@Composable
fun InstructionsSheet(store: Store) {
    FullSheet(Titles.task(store.task), onClose = { store.closeSheet() }) {
        TabRow(selectedTabIndex = store.helpTab, containerColor = Pal.bg) {
            listOf("Instructions", "Examples").forEachIndexed { i, t ->
                Tab(selected = store.helpTab == i, onClick = { store.helpTab = i }, text = { Text(t) })
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (store.helpTab == 0) {
                if (store.instructions.isEmpty()) Text("No instructions for this task.", color = Pal.dim)
                else Markdown(store, store.instructions)
            } else {
                val examples = store.examplesFor(store.task)
                if (examples.isEmpty()) Text("No examples for this task.", color = Pal.dim)
                else {
                    Button(onClick = { store.openPractice(store.task) }, modifier = Modifier.fillMaxWidth()) { Text("Practice") }
                    ExamplesGrid(store, examples)
                }
            }
        }
    }
}

@Composable
fun StatsSheet(store: Store) {
    var exporting by remember { mutableStateOf("") }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-ndjson")) { uri: Uri? ->
        if (uri != null) store.exportTo(uri, "/api/export", exporting)
    }
    FullSheet("Stats · ${Titles.area(store.area)}", onClose = { store.closeSheet() }) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (store.stats.isEmpty()) Text("No reviews yet.", color = Pal.dim)
            store.stats.forEach { t ->
                Column(Modifier.fillMaxWidth().background(Pal.panel).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(Titles.task(t.task), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    Text("${t.reviewed} of ${t.total} reviewed · ${t.agreed} agreed · ${t.disputed} disputed · ${t.remaining} left",
                        color = Pal.dim, fontSize = 13.sp)
                    t.reviewers.forEach { (who, row) ->
                        Text("${who.ifEmpty { "—" }}: " + listOf("swipes", "correct", "wrong", "unsure", "skip")
                            .joinToString(" · ") { "${row[it] ?: 0} $it" } + (row["median_ms"]?.let { " · ${it} ms" } ?: ""),
                            fontSize = 13.sp)
                    }
                    OutlinedButton(onClick = { exporting = t.task; save.launch("${store.area}-${t.task}.jsonl") }) { Text("Export") }
                }
            }
        }
    }
}

@Composable
fun SettingsSheet(store: Store) {
    val scope = rememberCoroutineScope()
    var url by remember(store.server) { mutableStateOf(store.server) }
    var status by remember { mutableStateOf("") }
    var name by remember(store.reviewer) { mutableStateOf(store.reviewer) }
    FullSheet("Settings", onClose = { store.closeSheet() }) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeader("Server")
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { scope.launch { status = "Testing…"; status = store.testServer(url) } }) { Text("Test") }
                Button(onClick = { store.retry(url) }) { Text("Save") }
                OutlinedButton(onClick = { store.rescan() }) { Text("Rescan") }
            }
            if (status.isNotEmpty()) Text(status, color = Pal.dim, fontSize = 13.sp)
            SectionHeader("Reviewer")
            OutlinedTextField(name, { name = it; store.updateReviewer(it) }, Modifier.fillMaxWidth(),
                label = { Text("Your name") }, singleLine = true)
            SectionHeader("Swipe directions")
            Store.SWIPE_DEFAULTS.keys.filter { it != "down" }.forEach { dir -> SwipeRow(store, dir) }
            TextButton(onClick = { store.resetActions() }) { Text("Reset directions") }
            SectionHeader("More")
            OutlinedButton(onClick = { store.sheet = null; store.videoMode = true }) { Text("Video mode") }
            TextButton(onClick = { store.sheet = Sheet.About }) { Text("About") }
        }
    }
}

/** One swipe direction and a menu of the actions it can record. */
@Composable
private fun SwipeRow(store: Store, dir: String) {
    var open by remember { mutableStateOf(false) }
    val a = store.actionFor(dir)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(DIR_ARROW[dir] ?: dir, modifier = Modifier.width(32.dp), fontSize = 18.sp)
        Box {
            OutlinedButton(onClick = { open = true }) { Text(store.actionTitle(a), color = store.actionColor(a)) }
            DropdownMenu(open, { open = false }) {
                store.swipeOptions().forEach { o ->
                    DropdownMenuItem(text = { Text(store.actionTitle(o)) }, onClick = { store.setAction(dir, o); open = false })
                }
            }
        }
    }
}

/** Picks the right class for a card whose proposed class is wrong. */
@Composable
fun CorrectionSheet(store: Store) {
    FullSheet("Correct class", onClose = { store.closeSheet() }) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            store.card?.let { Text("Proposed: ${it.proposed.text}", color = Pal.dim) }
            store.classes.forEach { cls ->
                OutlinedButton(onClick = { store.sheet = null; store.submit("wrong", JV.Str(cls)) },
                    modifier = Modifier.fillMaxWidth()) { Text(cls) }
            }
        }
    }
}

@Composable
fun AboutSheet(store: Store) {
    FullSheet("About", onClose = { store.closeSheet() }) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Image(painterResource(R.drawable.wordmark), null)
            Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Version ${BuildConfig.VERSION_NAME}", color = Pal.dim)
            Text(store.server, color = Pal.dim, fontSize = 13.sp)
        }
    }
}
