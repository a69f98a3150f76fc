/*
 * Wraps a JV entry: answer, why and highlight are read directly, while init copies its fields,
 * adds any missing kind, task and mask_url, and builds the Card from the result.
 */
package com.altavel.sift

/** An example entry wrapped as a [Card]; `key` identifies it independently of its list position. */
class Example(j: JV, kind: String?, task: String, val key: Int) {
    val answer: String = j["answer"]?.str ?: ""
    val why: String = j["why"]?.str ?: ""
    /**
     * A JSON null highlight becomes Kotlin null.
     */
    val highlight: JV? = j["highlight"]?.let { if (it.isNull()) null else it }
    val card: Card

    init {
        val m = (j.obj ?: emptyList()).toMutableList()
        // Keys already present are kept, and kind falls back to "other".
        if (j["kind"] == null) m.add("kind" to JV.Str(kind ?: "other"))
        if (j["task"] == null) m.add("task" to JV.Str(task))
        // Without a mask_url, derive /mask/<a>/<b>/<mask> from an /img/<a>/<b>/... image_url
        // when a proposed mask is present.
        val mask = j["proposed"]?.get("mask")?.str
        val imageUrl = j["image_url"]?.str
        if (j["mask_url"] == null && mask != null && imageUrl != null && imageUrl.startsWith("/img/")) {
            val parts = imageUrl.substring(5).split("/", limit = 3)
            if (parts.size >= 2) m.add("mask_url" to JV.Str("/mask/${parts[0]}/${parts[1]}/$mask"))
        }
        card = Card.from(JV.Obj(m))
    }
}
