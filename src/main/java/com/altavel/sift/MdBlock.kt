/*
 * Markdown is held as a sealed set of block kinds, so a when over MdBlock must cover each of its
 * seven variants.
 */
package com.altavel.sift

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/** Splits markdown into blocks, one per heading, list item, code fence, table, image or paragraph. */
private fun parseMd(src: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    val lines = src.lines()
    var i = 0
    val para = StringBuilder()
    fun flush() { if (para.isNotBlank()) out.add(MdBlock.Para(para.toString().trim())); para.clear() }
    while (i < lines.size) {
        val l = lines[i].trimEnd()
        val t = l.trim()
        val ordered = Regex("^(\\d+)[.)]\\s+(.*)").find(t)
        val img = Regex("^!\\[(.*)]\\((.*)\\)$").find(t)
        when {
            t.isEmpty() -> flush()
            t.startsWith("```") -> {
                flush(); val code = StringBuilder(); i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) code.appendLine(lines[i++])
                out.add(MdBlock.Code(code.toString().trimEnd()))
            }
            t.startsWith("#") -> { flush(); out.add(MdBlock.Heading(t.takeWhile { it == '#' }.length, t.trimStart('#').trim())) }
            t.startsWith("- ") || t.startsWith("* ") -> { flush(); out.add(MdBlock.Bullet(t.substring(2).trim())) }
            ordered != null -> { flush(); out.add(MdBlock.Ordered(ordered.groupValues[1].toInt(), ordered.groupValues[2])) }
            img != null -> { flush(); out.add(MdBlock.Img(img.groupValues[1], img.groupValues[2])) }
            t.startsWith("|") -> {
                flush(); val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].trim().startsWith("|")) {
                    val cells = lines[i].trim().trim('|').split("|").map { it.trim() }
                    if (!cells.all { it.matches(Regex(":?-+:?")) }) rows.add(cells)
                    i++
                }
                i--
                out.add(MdBlock.Table(rows))
            }
            else -> para.append(t).append(' ')
        }
        i++
    }
    flush()
    return out
}

/** Draws markdown; images come from the Sift server. */
@Composable
fun Markdown(store: Store, src: String) {
    val blocks = remember(src) { parseMd(src) }
    blocks.forEach { b ->
        when (b) {
            is MdBlock.Heading -> Text(b.s, fontSize = (24 - 2 * b.n).coerceAtLeast(15).sp,
                fontWeight = FontWeight.Bold)
            is MdBlock.Para -> Text(b.s)
            is MdBlock.Bullet -> Text("•  ${b.s}")
            is MdBlock.Ordered -> Text("${b.n}.  ${b.s}")
            is MdBlock.Code -> Text(b.s, fontFamily = FontFamily.Monospace,
                modifier = Modifier.background(Pal.panel).padding(8.dp))
            is MdBlock.Table -> b.rows.forEachIndexed { r, row ->
                Row {
                    row.forEach { c -> Text(c, Modifier.weight(1f),
                        fontWeight = if (r == 0) FontWeight.SemiBold else null) }
                }
            }
            is MdBlock.Img -> {
                var img by remember(b.url) { mutableStateOf<Img?>(null) }
                LaunchedEffect(b.url) { img = store.loadImage(b.url) }
                img?.let { Image(it.bitmap, b.alt, Modifier.fillMaxWidth()) }
                    ?: Text(b.alt, color = Pal.dim)
            }
        }
    }
}
