package com.altavel.sift

// Rethrows the given throwable without declaring it.
@Suppress("UNCHECKED_CAST")
private fun rethrow(t: Throwable) { throw t as Throwable }
