/*
 * A composable row label that shows the target name in quotes after "Use", such as Use "car".
 */
package com.altavel.sift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ClassPickerUseLabel(val target: String) {
    @Composable
    operator fun invoke(scope: RowScope) = Text("Use \"$target\"")
}
