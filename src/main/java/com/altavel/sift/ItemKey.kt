/*
 * Maps a list index to a key by applying the key function to items[index].
 */
package com.altavel.sift

/**
 * Key extractor for lists that use an explicit [key] function.
 */
class ItemKey<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any = key(items[index])
}
