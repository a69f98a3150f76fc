package com.altavel.sift

/** Footage inventory row. */
data class Footage(
    val vid: String, val name: String, val duration: Double, val width: Int,
    val height: Int, val size: Long, val source: String,
)
