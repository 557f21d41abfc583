/*
 * Models a one-line reply quote, either shown with its author or marked unavailable. read() keeps
 * the JSON shape and uses line() to flatten the author to 200 and the text to 120 code points, so
 * Shown's bounds hold.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

sealed class ThreadReplyPreview {
    data class Shown(val author: String, val text: String) : ThreadReplyPreview() {
        init {
            pre(!author.isBlank() && author.codePointCount(0, author.length) <= 200 && text.codePointCount(0, text.length) <= 120) { "a bounded quote that names who said it" }
        }
    }
    object Unavailable : ThreadReplyPreview()
    val label: String get() {
        val label = when (val value = this) {
            is Shown -> if (value.text.isEmpty()) value.author else "${value.author}: ${value.text}"
            Unavailable -> "Message unavailable"
        }
        check(ContractKind.POSTCONDITION, label.isNotEmpty()) { "words" }
        return label
    }
    companion object {
        fun read(value: JsonElement?): ThreadReplyPreview? {
            val obj = value as? JsonObject ?: return null
            if (obj["unavailable"].bool == true) return Unavailable
            // A missing or empty author, or a missing text field, gives null, not Unavailable.
            val author = obj["author"].string?.let { line(it, 200) }?.takeIf { it.isNotEmpty() } ?: return null
            val text = obj["text"].string?.let { line(it, 120) } ?: return null
            return Shown(author, text)
        }
        fun line(value: String, bound: Int): String {
            // Turns every whitespace character into a space, then collapses runs and trims the
            // ends.
            val oneLine = value.map { if (it.isWhitespace()) ' ' else it }.joinToString("").split(" ").filter { it.isNotEmpty() }.joinToString(" ")
            // Cuts by code points, so surrogate pairs stay whole. "hi there" with bound 3 cuts to
            // "hi ", which trimEnd makes "hi".
            val cutAt = if (oneLine.codePointCount(0, oneLine.length) <= bound) oneLine.length else oneLine.offsetByCodePoints(0, bound)
            val bounded = oneLine.substring(0, cutAt).trimEnd()
            check(ContractKind.POSTCONDITION, bounded.codePointCount(0, bounded.length) <= bound && bounded.trim() == bounded) { "bounded words on one line" }
            return bounded
        }
    }
}
