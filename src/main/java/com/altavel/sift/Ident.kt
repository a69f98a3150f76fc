package com.altavel.sift

/** A frame identification result with its alternatives. */
data class Ident(
    val sid: String, val t: Double, val x: Double, val y: Double,
    val found: Boolean, val cls: String, val score: Double,
    val box: List<Double>, val polygon: List<List<Double>>?,
    val alternatives: List<Ident>, val ms: Int,
)
