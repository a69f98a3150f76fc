/*
 * Holds the specs for eight frame-scoring weights and three scan settings, joined into one list in
 * that order. It also holds the composition choices as code-to-label pairs and a default port
 * string.
 */
package com.altavel.sift

/** The weight and scan controls, in order. */
object VideoSpecs {
    const val DEFAULT_PORT = "8741"

    /**
     * Each weight ranges from 0 to 100, with 1.0 as its coarse value and 0.05 as its fine value;
     * the defaults run from 0.5 to 3.0.
     */
    val weights = listOf(
        VSpec("w_sharpness", "Sharpness (blur)", 3.0, 0.0, 100.0, 1.0, 0.05, help = "Variance of the Laplacian inside the object box"),
        VSpec("w_motion", "Motion blur", 2.0, 0.0, 100.0, 1.0, 0.05, help = "Change from the previous frame plus directional smear"),
        VSpec("w_size", "Subject size", 1.0, 0.0, 100.0, 1.0, 0.05, help = "Share of the frame the object fills"),
        VSpec("w_inside", "Fully in frame", 2.0, 0.0, 100.0, 1.0, 0.05, help = "Object box clear of the frame edges"),
        VSpec("w_composition", "Composition", 1.0, 0.0, 100.0, 1.0, 0.05, help = "Object centre near a thirds point or the centre"),
        VSpec("w_exposure", "Exposure", 1.0, 0.0, 100.0, 1.0, 0.05, help = "Mid-grey brightness, few clipped pixels"),
        VSpec("w_contrast", "Contrast", 0.5, 0.0, 100.0, 1.0, 0.05, help = "RMS contrast inside the box"),
        VSpec("w_noise", "Low noise", 0.5, 0.0, 100.0, 1.0, 0.05, help = "Estimated sensor noise inside the box"),
    )

    /**
     * The unit is passed by position here, so n keeps an empty unit.
     */
    val scan = listOf(
        VSpec("n", "Best frames to return", 5.0, 1.0, 100.0, 5.0, 1.0),
        VSpec("fps", "Frames sampled per second", 2.0, 0.1, 30.0, 1.0, 0.1, "fps"),
        VSpec("min_gap", "Minimum gap between frames", 1.0, 0.0, 120.0, 1.0, 0.1, "s"),
    )

    /**
     * Weights come first, so the scan entries start at index 8.
     */
    val all = weights + scan

    val compositions = listOf("thirds" to "Rule of thirds", "center" to "Centred", "off" to "Off")
}
