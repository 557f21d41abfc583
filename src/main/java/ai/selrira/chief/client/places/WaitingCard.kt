package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** One card waiting on the owner, with its pill and who asked. */
public class WaitingCard(
    public val pill: String,
    public val warn: Boolean,
    public val lines: List<String>,
    public val quote: String?,
    public val asked: String
) {
    init {
        // Both pill and asker must be non-empty; the quote may be null.
        pre(pill.isNotEmpty() && asked.isNotEmpty()) { "a card with its pill and who asked" }
    }
}
