/*
 * Markdown is held as a sealed set of block kinds, so a when over MdBlock must cover each of its
 * seven variants.
 */
package com.altavel.sift

// Parsed markdown blocks.
private sealed class MdBlock {
    data class Heading(val n: Int, val s: String): MdBlock()
    data class Para(val s: String): MdBlock()
    data class Bullet(val s: String): MdBlock()
    data class Ordered(val n: Int, val s: String): MdBlock()
    data class Code(val s: String): MdBlock()
    data class Table(val rows: List<List<String>>): MdBlock()
    data class Img(val alt: String, val url: String): MdBlock()
}
