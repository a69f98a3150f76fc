/*
 * Immutable editing snapshot: JV box and point lists, x/y scales defaulting to 1.0, an optional
 * corner and drag rectangle, and a class string.
 */
package com.altavel.sift

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

data class EditState(
    val boxes: List<List<JV>> = emptyList(),
    val points: List<List<JV>> = emptyList(),
    val sx: Double = 1.0,
    val sy: Double = 1.0,
    val corner: Offset? = null,
    val drag: Rect? = null,
    val cls: String = "",
)
