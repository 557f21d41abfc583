package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** What one place can honestly say. */
public class ManageHomeLine(
    /** Chief's sentence about what the place holds; null when there is a gap instead. */
    public val fact: String?,
    /** Chief's sentence about why the place has nothing; null when there is a fact instead. */
    public val gap: String?,
) {
    /**
     * These checks guarantee exactly one sentence is non-null, which is why words can read gap
     * with !!.
     */
    init {
        // Exactly one: a place delivers the reason it is empty, or what is in it.
        pre((fact == null) != (gap == null)) { "a place has its fact or its reason, never both" }
        // isBlank also rejects whitespace-only text passed in directly rather than through
        // ManageHome.line.
        pre(fact == null || !fact.isBlank()) { "a fact has words" }
        pre(gap == null || !gap.isBlank()) { "a reason has words" }
    }

    /** The sentence itself. */
    public val words: String get() = fact ?: gap!!

    /** Whether this line explains why the place has nothing yet. */
    public val isGap: Boolean get() = fact == null
}
