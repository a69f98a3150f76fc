/*
 * Builds the app's dark Material theme from Pal colors and a root composable that picks one
 * full-screen view from Store flags, then layers the sheet named by store.sheet over it.
 */
package com.altavel.sift

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// ───────── Activity ─────────
class MainActivity : ComponentActivity() {
    private val store: Store by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.data?.let { store.openOrionUri(it) }
        setContent { SiftTheme { Root(store) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { store.openOrionUri(it) }
    }
}

// ───────── Theme ─────────
@Composable
fun SiftTheme(content: @Composable () -> Unit) {
    // Every surface and container role maps to Pal.panel, so Material components show one panel
    // color at any elevation tier.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Pal.acc,
            onPrimary = Color.White,
            background = Pal.bg,
            surface = Pal.bg,
            surfaceVariant = Pal.panel,
            onSurfaceVariant = Pal.dim,
            outline = Pal.line,
            outlineVariant = Pal.line,
            surfaceContainer = Pal.panel,
            surfaceContainerHigh = Pal.panel,
            surfaceContainerLow = Pal.panel,
        ),
        content = content,
    )
}

// ───────── Root ─────────
@Composable
fun Root(store: Store) {
    Box(Modifier.fillMaxSize()) {
        // Branch order sets priority: orionOn beats videoMode, which beats labeling; with orionOn
        // and labeling both true, only OrionScreen shows.
        when {
            store.orionOn -> {
                // Back key closes the Orion screen instead of exiting the activity.
                BackHandler { store.orionOn = false }
                OrionScreen(store)
            }
            store.videoMode -> VideoScreen(store)
            store.labeling -> {
                // Back ends labeling through store.stop() instead of leaving the activity.
                BackHandler { store.stop() }
                LabelScreen(store)
            }
            else -> SetupScreen(store)
        }
        // Sheets are drawn after the screen in the same Box, so they sit on top; null draws none.
        when (store.sheet) {
            null -> {}
            Sheet.Instructions -> InstructionsSheet(store)
            Sheet.Practice -> PracticeSheet(store)
            Sheet.Stats -> StatsSheet(store)
            Sheet.Settings -> SettingsSheet(store)
            Sheet.Correction -> CorrectionSheet(store)
            Sheet.About -> AboutSheet(store)
            Sheet.VideoSettings -> VideoSettingsSheet(store)
        }
    }
}
