package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/**
 * The words a session row speaks for itself: the provider's display word.
 *
 * Unknown words are shown trimmed, and blank words fall back to a neutral "A session" rather than
 * inventing a provider, so the page never prints an empty word.
 */
object SessionWords {
    /** The provider's display word, from the bridge's `provider` code. */
    fun provider(raw: String): String {
        // The match is trimmed and lower-cased, so " CODEX " and "Claude-Code" both map. Only the
        // fallback keeps the caller's own casing.
        val shown = when (raw.trim().lowercase()) {
            "codex" -> "Codex"
            "claude code", "claude-code", "claude" -> "Claude Code"
            else -> raw.trim().ifEmpty { "A session" }
        }
        // Never an empty word in a sentence.
        check(ContractKind.POSTCONDITION, shown.isNotEmpty()) { "words" }
        return shown
    }
}
