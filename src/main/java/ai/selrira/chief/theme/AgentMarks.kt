package ai.selrira.chief.theme

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * A non-Chief agent's mark: its own name on a ground hashed from its id, and an optional face
 * symbol that has passed [face].
 */
object AgentMarks {
    /**
     * Which of the six grounds an id falls on.
     */
    fun hue(id: String?): Int {
        // Fold the id into six grounds deterministically, this is identity, not a palette. Stable
        // per id, so an agent keeps its ground across the app.
        val sum = id?.lowercase(Locale.ROOT)?.sumOf { c ->
            when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'f' -> c - 'a' + 10
                else -> 0
            }
        } ?: 0
        // Only hex digits count, and every other character adds 0. For example, "a1" gives 10 + 1
        // = 11, and 11 % 6 = 5. A null id, or one with no hex digits, gives 0.
        val hue = sum % 6
        check(ContractKind.POSTCONDITION, hue in 0..5) { "one of the six grounds" }
        return hue
    }

    /** The tinted ground a hue leads on. */
    fun ground(colors: Palette, hue: Int): Color {
        // The else branch is only reached for 5.
        pre(hue in 0..5) { "one of the six grounds" }
        return when (hue) {
            0 -> colors.mark0
            1 -> colors.mark1
            2 -> colors.mark2
            3 -> colors.mark3
            4 -> colors.mark4
            else -> colors.mark5
        }
    }

    /**
     * A safe face string the client may draw in the avatar. `face` is whatever the publisher sent,
     * so it is treated as untrusted.
     *   Bounded. The face is one line of text, at most 32 characters, not a document.
     *   No control characters. That excludes newlines, tabs, and every C0 and C1 character.
     * Fail closed: anything that does not survive it is dropped.
     */
    fun face(raw: String?): String? {
        // The value is trimmed before the length check, so surrounding whitespace does not count.
        // Null becomes empty and is rejected.
        val clean = raw?.trim().orEmpty()
        // length counts UTF-16 units, so a character outside the BMP, such as most emoji, uses two
        // of the 32.
        if (clean.isEmpty() || clean.length > 32) return null
        // isISOControl covers U+0000–U+001F and U+007F–U+009F.
        if (clean.any { Character.isISOControl(it) }) return null
        return clean
    }
}
