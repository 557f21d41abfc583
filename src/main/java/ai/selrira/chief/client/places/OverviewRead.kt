package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import java.net.URLDecoder

import kotlinx.serialization.json.JsonElement

object OverviewRead {
    /** A refusal carrying [words], as an INVALID_INPUT error. */
    fun refused(words: String): ChiefError =
        ChiefError(ChiefError.Code.INVALID_INPUT, words)

    /** A trimmed, non-empty string of at most [max] characters, or null. */
    fun words(element: JsonElement?, max: Int): String? {
        pre(max > 0) { "a bound" }
        val text = element.string?.trim().orEmpty()
        // The length is checked after trimming, so "  abc  " passes with max 3.
        return text.takeIf { it.isNotEmpty() && it.length <= max }
    }

    /** A bounded token free of whitespace, or null. */
    fun id(element: JsonElement?): String? =
        words(element, 200)?.takeIf { it.none { character -> character.isWhitespace() } }

    /**
     * URL-decodes [text], keeping a literal `+` rather than reading it as a space.
     * A malformed escape keeps the encoded value.
     */
    fun decoded(text: String): String = try {
        // Turning + into %2B makes the decoder keep it as +. For example, "a+b%20c" becomes "a+b
        // c".
        URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
    } catch (_: IllegalArgumentException) {
        // The decoder throws IllegalArgumentException on a bad escape such as "%zz". The raw text
        // is returned.
        text
    }
}
