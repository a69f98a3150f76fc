/*
 * A parsed JSON value. Objects keep their fields in order as pairs, so an empty-string key or a
 * repeated key stays as the server sent it.
 */
package com.altavel.sift

sealed class JV {
    class Obj(val fields: List<Pair<String, JV>>) : JV()
    class Arr(val items: List<JV>) : JV()
    class Str(val s: String) : JV()
    class Num(val n: Double) : JV()
    class Bool(val b: Boolean) : JV()
    object Null : JV()

    /** The first field named [key] of an object, else null. */
    operator fun get(key: String): JV? = (this as? Obj)?.fields?.firstOrNull { it.first == key }?.second

    val str: String? get() = (this as? Str)?.s
    val num: Double? get() = (this as? Num)?.n
    val int: Int? get() = num?.toInt()
    val bool: Boolean? get() = (this as? Bool)?.b
    val arr: List<JV>? get() = (this as? Arr)?.items
    val obj: List<Pair<String, JV>>? get() = (this as? Obj)?.fields

    fun isNull() = this === Null
    fun isNum() = this is Num
    fun isIntegral() = this is Num && n % 1.0 == 0.0 && !n.isInfinite()

    /** A string as is, an integral number without ".0", anything else as JSON. */
    val text: String get() = when (this) {
        is Str -> s
        is Num -> if (isIntegral() && Math.abs(n) < 1e15) n.toLong().toString() else n.toString()
        else -> json
    }

    val json: String get() = when (this) {
        is Obj -> fields.joinToString(",", "{", "}") { quote(it.first) + ":" + it.second.json }
        is Arr -> items.joinToString(",", "[", "]") { it.json }
        is Str -> quote(s)
        is Num -> text
        is Bool -> b.toString()
        Null -> "null"
    }

    companion object {
        fun number(v: Number): JV = Num(v.toDouble())
        fun obj(vararg f: Pair<String, JV>): JV = Obj(f.toList())

        fun quote(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c < ' ' -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
            append('"')
        }

        /** Parses one JSON document; throws IllegalArgumentException on malformed input. */
        fun parse(s: String): JV {
            var i = 0
            fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
            fun fail(): Nothing = throw IllegalArgumentException("Bad JSON at $i")
            fun expect(c: Char) { ws(); if (i >= s.length || s[i] != c) fail(); i++ }
            fun string(): String {
                expect('"')
                val b = StringBuilder()
                while (true) {
                    if (i >= s.length) fail()
                    val c = s[i++]
                    when (c) {
                        '"' -> return b.toString()
                        '\\' -> {
                            if (i >= s.length) fail()
                            when (val e = s[i++]) {
                                'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                                'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                                'u' -> { if (i + 4 > s.length) fail(); b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                                else -> b.append(e)
                            }
                        }
                        else -> b.append(c)
                    }
                }
            }
            fun value(): JV {
                ws()
                if (i >= s.length) fail()
                return when (s[i]) {
                    '{' -> {
                        i++; val f = mutableListOf<Pair<String, JV>>(); ws()
                        if (s.getOrNull(i) == '}') { i++; return Obj(f) }
                        while (true) {
                            val k = string(); expect(':'); f.add(k to value()); ws()
                            if (s.getOrNull(i) == ',') i++ else { expect('}'); return Obj(f) }
                        }
                        @Suppress("UNREACHABLE_CODE") Obj(f)
                    }
                    '[' -> {
                        i++; val a = mutableListOf<JV>(); ws()
                        if (s.getOrNull(i) == ']') { i++; return Arr(a) }
                        while (true) {
                            a.add(value()); ws()
                            if (s.getOrNull(i) == ',') i++ else { expect(']'); return Arr(a) }
                        }
                        @Suppress("UNREACHABLE_CODE") Arr(a)
                    }
                    '"' -> Str(string())
                    else -> {
                        for ((w, v) in listOf("true" to Bool(true), "false" to Bool(false), "null" to Null))
                            if (s.startsWith(w, i)) { i += w.length; return v }
                        val st = i
                        while (i < s.length && s[i] in "+-.eE0123456789") i++
                        Num(s.substring(st, i).toDoubleOrNull() ?: fail())
                    }
                }
            }
            val v = value(); ws()
            if (i != s.length) fail()
            return v
        }
    }
}
