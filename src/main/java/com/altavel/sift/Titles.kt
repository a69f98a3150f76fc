/*
 * Turns hyphenated task and area codes into readable titles. Exact codes come from a fixed table,
 * and task codes starting with "orion-" are handed to Orion. All other codes are split into words:
 * the first word is mapped or capitalised, and for tasks a known last word is swapped for an
 * answer kind.
 */
package com.altavel.sift

/** Readable titles for task codes and areas. */
object Titles {
    private val words = mapOf("mn" to "Micronucleus", "fish" to "FISH", "fly" to "Fly", "demo" to "Demo")
    private val kinds = mapOf("detect" to "boxes", "class" to "type", "segment" to "mask", "count" to "count")
    private val fixed = mapOf(
        "mn-segment" to "Micronucleus mask",
        "fish-spot-detect" to "FISH spot boxes",
        "fish-spot-count" to "FISH spot count",
        "fish-spots" to "FISH spots",
        "_demo" to "Demo",
    )

    fun task(t: String): String {
        fixed[t]?.let { return it }
        if (t.startsWith("orion-")) return Orion.title(Orion.code(t))
        val toks = t.split("-").toMutableList()
        // For "fly-wing-detect" the last token becomes "boxes", so the title is "Fly wing boxes".
        kinds[toks.last()]?.let { toks[toks.size - 1] = it }
        return sentence(toks)
    }

    /**
     * Empty pieces from doubled separators are dropped, so "a__b" gives "A b".
     */
    fun area(a: String): String = fixed[a] ?: sentence(a.split('-', '_').filter { it.isNotEmpty() })

    private fun sentence(w: List<String>): String {
        // An empty word list gives an empty title.
        val first = w.firstOrNull() ?: return ""
        return (listOf(words[first] ?: first.replaceFirstChar { it.uppercase() }) + w.drop(1)).joinToString(" ")
    }

    /** The review question for a kind of answer; empty if the kind is unknown. */
    fun question(kind: String): String = mapOf(
        "boxes" to "Every object boxed, tightly, once?",
        "count" to "Is the count right?",
        "class" to "Is this the right class?",
        "mask" to "Does the color cover exactly the object?",
        "points" to "Is every spot marked?",
        "value" to "Is the value right?",
    )[kind] ?: ""
}
