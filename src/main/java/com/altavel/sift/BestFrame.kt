/*
 * Immutable record of one ranked frame: image, size, box, label, total and named scores.
 */
package com.altavel.sift

data class BestFrame(
    val rank: Int,
    val uid: String,
    val t: Double,
    val imageURL: String,
    val width: Double,
    val height: Double,
    val box: List<Double>,
    val label: JV,
    val total: Double,
    val scores: List<Pair<String, Double>>,
)
