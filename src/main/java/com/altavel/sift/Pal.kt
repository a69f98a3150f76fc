package com.altavel.sift

import androidx.compose.ui.graphics.Color

/** The shared colors, including the tint for each verdict. */
object Pal {
    /** The app background. */
    val bg = Color(0xFF111318)

    /** Panel background. */
    val panel = Color(0xFF1B1E25)

    /** Panel borders and dividers. */
    val line = Color(0xFF2C313B)

    /** Dim text and unknown verdicts. */
    val dim = Color(0xFF8D95A3)

    /** Correct and higher answers. */
    val ok = Color(0xFF2FBF71)

    /** Wrong and lower answers. */
    val bad = Color(0xFFEF4B5C)

    /** The unsure verdict. */
    val unsure = Color(0xFFF2B33D)

    /** The skip verdict. */
    val skip = Color(0xFF6F7A8C)

    /** The accent color. */
    val acc = Color(0xFF4C8DFF)

    /** Class colors, in order. */
    val classes: List<Color> = listOf(
        "ff2d55", "30d158", "0a84ff", "ffd60a", "bf5af2",
        "ff9f0a", "64d2ff", "ff375f", "ac8e68", "5e5ce6",
    ).map { hex(it) }

    /** Parses a 6-digit RGB hex string to an opaque [Color]. */
    fun hex(s: String) = Color(java.lang.Long.parseLong(s, 16) or 0xFF000000)

    /** The tint for a verdict string. */
    fun verdict(v: String): Color = when (v) {
        "correct", "higher" -> ok
        "wrong", "lower" -> bad
        "unsure" -> unsure
        "skip" -> skip
        else -> dim
    }
}
