/*
 * Uploads a content URI to the server as a series of PUT requests of up to chunk bytes, starting
 * at startOffset. After each response it advances to the byte count the server reports, updates
 * sent, and sets onServer only when the server reports the upload complete.
 */
package com.altavel.sift

import android.net.Uri
import java.io.IOException

private suspend fun VideoStore.uploadChunks(uri: Uri, startOffset: Long, chunk: Int, v: String) {
    val stream = ctx.contentResolver.openInputStream(uri) ?: return
    stream.use { ins ->
        var off = startOffset
        // Resume from the already uploaded offset
        var skip = off
        // skip can return fewer bytes than asked, so it loops, stopping if no progress is made.
        while (skip > 0) { val s = ins.skip(skip); if (s <= 0) break; skip -= s }
        val buf = ByteArray(chunk)
        var complete = false
        while (off < size) {
            var n = 0
            // read may return short counts, so keep reading until the buffer is full or the stream
            // ends.
            while (n < chunk) {
                val r = ins.read(buf, n, chunk - n)
                if (r < 0) break
                n += r
            }
            // The stream ending before size is reached ends the upload without marking it
            // complete.
            if (n == 0) break
            val part = buf.copyOf(n)
            val (code, body) = http(
                "/video/api/upload/$v?offset=$off", "PUT", 120_000, part, "application/octet-stream"
            )
            if (code >= 400) throw IOException("HTTP $code ${body.toString(Charsets.UTF_8).take(80)}")
            val j = JV.parse(body.toString(Charsets.UTF_8))
            // The server reports how many bytes it has; fall back to counting locally
            off = (j.get("received")?.num ?: (off + n).toDouble()).toLong()
            sent = off
            if (j.get("complete")?.bool == true) { complete = true; break }
        }
        if (complete) onServer = true
    }
}

/** Uploads [uri] under [sha], resuming from the bytes the server already holds. */
internal suspend fun VideoStore.upload(uri: Uri, sha: String) {
    uploadError = null
    val (_, n, name) = describe(uri)
    val j = json("/video/api/upload/$sha?size=$n&name=${Uri.encode(name)}", "POST")
    sent = (j.get("received")?.num ?: 0.0).toLong()
    if (j.get("complete")?.bool == true) { onServer = true; return }
    uploadChunks(uri, sent, 1 shl 20, sha)
}
