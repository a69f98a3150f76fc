/*
 * Small value types the store fills from server replies, the sheets it can open, and the image
 * cache it keeps.
 */
package com.altavel.sift

/** Cards in the task, cards reviewed by anyone, and cards reviewed by this reviewer. */
data class Progress(val total: Int, val reviewed: Int, val mine: Int)

/** A task of the selected area: its name, card count, answer kind and offered classes. */
data class TaskInfo(val task: String, val items: Int, val kind: String, val classes: List<String>)

/** One task's agreement report; each reviewer maps swipes, verdict counts and median_ms. */
data class TaskStats(
    val task: String,
    val total: Int,
    val reviewed: Int,
    val agreed: Int,
    val disputed: Int,
    val remaining: Int,
    val reviewers: List<Pair<String, Map<String, Int?>>>,
)

/** The sheets that can be open over a screen. */
enum class Sheet { Instructions, Practice, Stats, Settings, Correction, About, VideoSettings }

/** Decoded images by URL, the least recently used dropped past [max] entries. */
class ImageCache(private val max: Int = 32) {
    private val map = object : LinkedHashMap<String, Img>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Img>?) = size > max
    }
    @Synchronized fun get(u: String): Img? = map[u]
    @Synchronized fun put(u: String, img: Img) { map[u] = img }
}

/** Milliseconds as m:ss. */
fun clock(ms: Long): String {
    val s = maxOf(ms, 0L) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
