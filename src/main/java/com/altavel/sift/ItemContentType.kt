/*
 * Maps a list index to whatever the content type function returns for items[index], including
 * null.
 */
package com.altavel.sift

/**
 * Content type extractor using an explicit [contentType] function.
 */
class ItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
