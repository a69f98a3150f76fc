package com.altavel.sift

/** One card: a paper, the factor it is rated on, and the paper's score.
 *
 * @property paper The paper's id.
 * @property title The paper's title.
 * @property factor The factor code, or the requested one if the card has none.
 * @property factorTitle The factor's title.
 * @property imageURL The paper image; empty if there is none.
 * @property score This paper's score, or null if unknown.
 */
class OrionCard(j: JV, f: String) {

    /** The paper's id. */
    val paper = j["paper"]?.text ?: ""

    /** The paper's title. */
    val title = j["title"]?.str ?: ""

    /** The factor code, or the requested one if the card has none. */
    val factor = j["factor"]?.str ?: f

    /** The factor's title. */
    val factorTitle = j["factor_title"]?.str ?: Orion.title(factor)

    /** The paper image; empty if there is none. */
    val imageURL = j["image_url"]?.str ?: ""

    /** This paper's score, or null if unknown. */
    val score = j["score"]?.num
}
