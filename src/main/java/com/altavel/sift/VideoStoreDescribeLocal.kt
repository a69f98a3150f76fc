package com.altavel.sift

import android.net.Uri

/** Describes a local video URI. */
internal suspend fun VideoStore.describeLocal(uri: Uri): Triple<String, Long, String> = describe(uri)
