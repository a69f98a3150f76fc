/*
 * Shows a detection's class name with its score as a whole percentage.
 */
package com.altavel.sift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ClassPickerScoreLabel(val ident: Ident) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A score of 0.873 becomes 87.3, which %.0f prints as "87%".
        Text(String.format("${ident.cls} %.0f%%", ident.score * 100),
            color = Pal.hex("00e5ff"))
    }
}
