/*
 * Hands the URI and hash straight to upload.
 */
package com.altavel.sift

import android.net.Uri

/** Uploads a local video URI under its hash. */
internal suspend fun VideoStore.uploadLocal(uri: Uri, sha: String) {
    upload(uri, sha)
}
