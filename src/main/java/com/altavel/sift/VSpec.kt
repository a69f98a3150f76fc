package com.altavel.sift

/** One weight or scan parameter. */
data class VSpec(
    val key: String, val title: String,
    val def: Double, val min: Double, val max: Double,
    val coarse: Double, val fine: Double,
    val unit: String = "", val help: String = "",
)
