/*
 * Runs one blocking HTTP exchange on the IO dispatcher. It sends an optional body with a fixed
 * length and collects the status code with whatever response bytes come back.
 */
package com.altavel.sift

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Plain HttpURLConnection request; returns the status code and the body (the error body for codes >= 400).
internal suspend fun VideoStore.http(
    path: String,
    method: String,
    timeout: Int,
    body: ByteArray?,
    type: String?,
): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
    // Paths starting with http are used as full URLs; any other path, such as /video/api/identify,
    // is appended to base.
    val url = if (path.startsWith("http")) path else "$base$path"
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = timeout
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", type)
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        // A missing stream yields an empty array rather than an error, so callers still get the
        // code.
        val data = stream?.use { it.readBytes() } ?: ByteArray(0)
        code to data
    } finally {
        conn.disconnect()
    }
}
