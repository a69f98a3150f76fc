/*
 * Renders an editor for one numeric setting described by a VSpec, reading and writing its value in
 * VideoStore under s.key. A typed field, a slider, four step buttons and a reset all change that
 * same stored value. The store holds the value that counts, while the field keeps its own text and
 * is re-filled when the stored value changes. fmtNum gives every number as many decimals as the
 * fine step needs.
 */
package com.altavel.sift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

/**
 * Decimals come from the fine step: fine 0.05 gives log10 about -1.3, floor -2, so two decimals; a
 * fine step of 1 or more rounds to a whole number.
 */
private fun fmtNum(x: Double, fine: Double): String =
    if (fine < 1) { val dp = -floor(log10(fine)).toInt(); "%.${dp}f".format(x) }
    else (kotlin.math.round(x)).toInt().toString()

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
