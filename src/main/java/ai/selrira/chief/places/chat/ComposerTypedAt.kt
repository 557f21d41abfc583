package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

internal object ComposerTypedAt {
    /**
     * The mention being typed, or null.
     *
     * The last `@` in the draft, at the start or after whitespace,
     * followed by no whitespace up to the end; at most 60 characters
     * including the `@`. A `@` mid-word is not an address; a space
     * after the word means the person moved on.
     *
     * @param draft the composer's text.
     */
    fun partial(draft: String): String? {
        // Only the last `@` counts; "@ann @b" yields "@b".
        val at = draft.lastIndexOf('@')
        if (at < 0) return null
        if (at > 0 && !draft[at - 1].isWhitespace()) return null
        val after = draft.substring(at)
        // The limit includes the `@`, so `@` and 60 more characters is refused.
        if (after.length > 60) return null
        if (after.any { it.isWhitespace() }) return null
        check(ContractKind.POSTCONDITION, draft.endsWith(after) && after.startsWith("@")) {
            "the @word at the end"
        }
        return after
    }

    /**
     * Whether any of [words] contains what was typed after the `@`,
     * ignoring case. An empty query matches everything.
     */
    fun matches(query: String, vararg words: String): Boolean {
        // All leading `@` go, so "@@Ann" searches for "ann".
        val q = query.trimStart('@').lowercase()
        if (q.isEmpty()) return true
        return words.any { it.lowercase().contains(q) }
    }
}
