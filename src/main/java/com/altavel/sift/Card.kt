/*
 * Builds an immutable card from a parsed JV object through the companion factory. Each field is
 * read by key with fallbacks, so absent keys do not throw. Required strings become empty or take a
 * fixed default, and optional values stay null. The score is resolved first from up to three
 * places, then passed into the constructor.
 */
package com.altavel.sift

data class Card(
    val uid: String,
    val id: String,
    val area: String,
    val source: String,
    val task: String,
    val split: String?,
    val tier: String,
    val imageURL: String,
    val maskURL: String?,
    val width: Double?,
    val height: Double?,
    val proposed: JV,
    val kind: String,
    val proposedBy: String,
    val confidence: Double?,
    val score: Double? = null,
) {
    companion object {
        /**
         * For example, with no "score" key and proposed {"score": 0.8}, score becomes 0.8. If
         * nothing matches, score stays null.
         */
        fun from(j: JV): Card {
            // Prefer an explicit score, else a numeric "proposed", else "proposed.score".
            val score = j.get("score")?.num ?: j.get("proposed")?.let { p ->
                p.num ?: p.get("score")?.num
            }
            // A missing id falls back to "paper", then to empty. A missing proposed becomes
            // JV.Null rather than Kotlin null.
            return Card(
                uid = j.get("uid")?.str.orEmpty(),
                id = j.get("id")?.text ?: j.get("paper")?.text ?: "",
                area = j.get("area")?.str.orEmpty(),
                source = j.get("source")?.str.orEmpty(),
                task = j.get("task")?.str.orEmpty(),
                split = j.get("split")?.str,
                tier = j.get("tier")?.str ?: "new",
                imageURL = j.get("image_url")?.str.orEmpty(),
                maskURL = j.get("mask_url")?.str,
                width = j.get("width")?.num,
                height = j.get("height")?.num,
                proposed = j.get("proposed") ?: JV.Null,
                kind = j.get("kind")?.str ?: "other",
                proposedBy = j.get("proposed_by")?.str ?: "dataset",
                confidence = j.get("confidence")?.num,
                score = score,
            )
        }
    }
}
