/*
 * Gives a null content type for every item, whatever its value.
 */
package com.altavel.sift

/**
 * Default content type for list items — always returns null.
 */
object NullContentType : (Any?) -> Nothing? {
  override operator fun invoke(item: Any?): Nothing? = null
}
