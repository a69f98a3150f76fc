/*
 * Wraps a fixed string so it can be invoked as a composable label inside a row.
 */
package com.altavel.sift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ClassPickerClassLabel(val text: String) {
    @Composable
    operator fun invoke(scope: RowScope) = Text(text)
}
