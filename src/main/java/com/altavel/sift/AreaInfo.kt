/*
 * Holds an area name, its count, and optional per-task name/count pairs.
 */
package com.altavel.sift

data class AreaInfo(
    val area: String,
    val count: Int,
    val tasks: List<Pair<String, Int>> = emptyList(),
)
