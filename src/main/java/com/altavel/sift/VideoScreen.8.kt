/*
 * Builds the video scoring settings sheet, where the user edits the scoring weights and scan
 * options held in the store's video settings and connects to the video server. Weight and scan
 * rows come from the spec lists, one control per spec, each followed by a divider. The port is
 * edited in local state and copied to the settings only on Connect or when the sheet closes. A
 * nullable status string shows the result of the latest connection attempt.
 */
package com.altavel.sift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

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
