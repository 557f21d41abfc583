/*
 * Parses a one-letter mark with a palette colour from a JSON object, and the constructor enforces
 * both rules with preconditions.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class OrgMark(val letter: String, val color: String) {
    init {
        // Counts code points, not chars, so an emoji stored as a surrogate pair still passes as
        // one letter.
        pre(letter.isNotEmpty() && letter.codePointCount(0, letter.length) == 1) { "a mark is one letter" }
        pre(color in COLORS) { "a mark's colour is one of the palette's" }
    }

    companion object {
        val COLORS: List<String> = listOf("sand", "sky", "clay", "sage", "plum", "rose", "gold", "slate")

        /**
         * Returns null for a non-object, when no letter string is read, or when the trimmed text
         * is empty.
         */
        fun of(element: JsonElement?): OrgMark? {
            if (element !is JsonObject) return null
            val raw = element["letter"].string ?: return null
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            // Keeps only the first code point of the trimmed text, so " Ab " becomes "A".
            val letter = String(Character.toChars(trimmed.codePointAt(0)))
            if (Character.isWhitespace(letter.codePointAt(0))) return null
            if (Character.isISOControl(letter.codePointAt(0))) return null
            // Colour matching ignores case and surrounding spaces, so " Sky " maps to "sky".
            val colorText = element["color"].string?.trim()?.lowercase()
            // Unknown or missing colours fall back to the palette's last entry
            val color = if (colorText != null && colorText in COLORS) colorText else "slate"
            val mark = OrgMark(letter, color)
            check(ContractKind.POSTCONDITION, mark.color in COLORS) { "a mark in the palette" }
            return mark
        }
    }
}
