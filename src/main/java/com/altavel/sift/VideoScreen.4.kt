/*
 * Draws the controls for choosing a class in the video flow and a tinted verdict button.
 * ClassPicker reads `store.video` and sends every choice back through `pickClass`, or through
 * `touchAgain` from its first button. It offers three kinds of choice: the ident's alternatives,
 * known classes filtered by typed text, and the typed text itself as a new class. VerdictButton is
 * a sized and coloured `Button` that other code fills in.
 */
package com.altavel.sift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.contains
import kotlin.text.trim

@Composable
private fun ClassPicker(store: Store, ident: Ident) {
    val video = store.video
    // Search text lives only in this composable, so it starts empty each time the picker enters
    // composition.
    var custom by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { video.touchAgain() }) { Text("Touch again") }
        OutlinedTextField(
            value = custom, onValueChange = { custom = it }, singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            modifier = Modifier.weight(1f), placeholder = { Text("search or type a class") },
        )
    }
    val scroll = rememberScrollState()
    // The column caps the chip area at 170dp and scrolls inside it.
    Column(modifier = Modifier.heightIn(max = 170.dp).verticalScroll(scroll)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Alternatives, leaving out the current class once it has been confirmed
            val alternatives = ident.alternatives.filterNot { it.cls == ident.cls && ident.found }
            alternatives.forEach { alt ->
                OutlinedButton(onClick = { video.pickClass(alt.cls, alt) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(alt.cls) }
            }
            val q = custom.trim()
            // An empty query keeps every class. Otherwise matching is a case-insensitive substring
            // test, so "at" matches "Cat".
            val matches = video.classes.filter { q.isEmpty() || it.contains(q, ignoreCase = true) }
            matches.forEach { c ->
                OutlinedButton(onClick = { video.pickClass(c) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(c) }
            }
            // The filled button offers the typed text only when no class equals it ignoring case.
            // Typing "cat" while "Cat" exists adds nothing, since "Cat" already shows among the
            // matches.
            if (q.isNotEmpty() && video.classes.none { it.equals(q, ignoreCase = true) }) {
                // It uses the one-argument `pickClass`, like the class matches. Only alternatives
                // pass their alt object as well.
                Button(onClick = { video.pickClass(q) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(q) }
            }
        }
    }
}

@Composable
private fun VerdictButton(text: String, tint: Color, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // One tint sets every state: containers at 0.18 alpha when enabled and 0.08 when disabled,
    // with disabled text at 0.4. The 46dp height is chained after the caller's modifier.
    Button(onClick = onClick, enabled = enabled, modifier = modifier.height(46.dp), shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = tint.copy(alpha = 0.18f), contentColor = tint,
            disabledContainerColor = tint.copy(alpha = 0.08f), disabledContentColor = tint.copy(alpha = 0.4f))) {
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}
