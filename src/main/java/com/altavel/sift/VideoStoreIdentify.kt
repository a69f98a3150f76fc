/*
 * Posts the chosen video point as JSON with a two-minute read timeout and stores the parsed reply
 * on the store.
 */
package com.altavel.sift

/** Identify: sends the video id, time and point, plus a JPEG of the frame when the video is local. */
internal suspend fun VideoStore.identify(
    v: String,
    ms: Long,
    x: Double,
    y: Double,
    frameW: Int,
    frameH: Int,
) {
    try {
        // Time goes in seconds, so 1500 ms is sent as 1.5.
        val fields = mutableListOf<Pair<String, JV>>(
            "vid" to JV.Str(v),
            "t" to JV.number(ms / 1000.0),
            "x" to JV.number(x),
            "y" to JV.number(y),
        )
        // When no JPEG is produced, the jpeg field is left out.
        localUri?.let { uri ->
            grabJpeg(uri, ms, frameW, frameH)?.let { fields.add("jpeg" to JV.Str(it)) }
        }
        ident = parseIdent(json("/video/api/identify", "POST", JV.Obj(fields), 120_000))
        phase = VPhase.Identify
        // A null ident does not start choosing.
        if (ident?.found == false) choosing = true
    } catch (e: Exception) {
        store.message = "Identify failed: ${e.message ?: e::class.java.simpleName}"
        touch = null
    } finally {
        // Reset after both success and failure.
        identifying = false
    }
}
