/*
 * Shows the end-of-review summary for a video taken from the shared Store, then offers follow-up
 * actions. If there are no results it shows a not-found notice and the job info; otherwise it
 * shows how many frames were kept out of all results, plus the confirmed class. The buttons call
 * undoFrame, rescan or close on the video object, or open the video settings sheet through the
 * store. fmtNum picks two decimals or none from a step size, so 0.5 formats 3.14159 as "3.14".
 */
package com.altavel.sift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

// Two decimals when the step is finer than 1, otherwise a whole number.
private fun fmtNum(x: Double, fine: Double): String =
    if (fine < 1.0) "%.2f".format(x) else "%.0f".format(x)
