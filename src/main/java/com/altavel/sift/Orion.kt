package com.altavel.sift

/** Orion constants: the scoring factors, the answer options and their
 * default swipes.
 *
 * @property AREA Deck area and answer namespace.
 * @property FACTORS Factor codes in canonical order, paired with their titles.
 * @property CODES Factor codes only.
 * @property OPTIONS The four answers.
 * @property SWIPE_DEFAULTS Default swipe mapping.
 */
object Orion {
    /** Deck area and answer namespace. */
    const val AREA = "orion"

    /** Factor codes in canonical order, paired with their titles. */
    val FACTORS: List<Pair<String, String>> = listOf(
        "imp" to "Expected societal impact",
        "prb" to "Probability of success",
        "rep" to "Reproducibility",
        "unx" to "Remaining unexplored value",
        "xdl" to "Cross-disciplinary leverage",
        "tcv" to "Time and cost to validate",
    )

    /** Factor codes only. */
    val CODES: List<String> = FACTORS.map { it.first }

    /** The four answers. */
    val OPTIONS: List<String> = listOf("higher", "lower", "unsure", "skip")

    /** Default swipe mapping. */
    val SWIPE_DEFAULTS: Map<String, String> =
        mapOf("right" to "higher", "left" to "lower", "up" to "unsure", "down" to "skip")

    /** The task string for a factor code: `orion-<code>`. */
    fun task(code: String) = "orion-$code"

    /** The factor code a task string names. */
    fun code(task: String) = task.removePrefix("orion-")

    /** The card prompt for a factor code. */
    fun question(code: String): String = "${title(code)}: Rate this score"

    /** The display title for a factor code, or the code itself if unknown. */
    fun title(code: String): String = FACTORS.firstOrNull { it.first == code }?.second ?: code

    /** A paper's score rendered to two decimal places, or a dash if unknown. */
    fun score(v: Double?): String = if (v == null) "–" else "%.2f".format(v)
}
