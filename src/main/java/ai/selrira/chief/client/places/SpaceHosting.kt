package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * The words the host left for a space. Any of them may be absent.
 */
data class SpaceHosting(
    /** Who hosts the space, in the host's words. */
    val hostedBy: String?,
    /** The org you're here as. */
    val hereAs: String?,
    /** When set, people outside this org are in the space. */
    val outsideOf: String?,
) {
    /**
     * Empty text is rejected, so absence is always null and the lines below never print an empty
     * name.
     */
    init {
        pre(hostedBy == null || hostedBy.isNotEmpty()) { "a host's words" }
        pre(hereAs == null || hereAs.isNotEmpty()) { "an org's words" }
        pre(outsideOf == null || outsideOf.isNotEmpty()) { "an org's words" }
    }

    /** "Hosted by {hostedBy} · you're here as {hereAs}". */
    val hostedLine: String?
        get() {
            // With no host there is no line, even when hereAs is set.
            val host = hostedBy ?: return null
            // hostedBy "Ops", hereAs "Sales" gives "Hosted by Ops · you're here as Sales"; hereAs
            // null gives "Hosted by Ops".
            val asClause = hereAs?.let { " \u00B7 you're here as $it" }.orEmpty()
            return "Hosted by $host$asClause"
        }

    /** "People outside {outsideOf} are in this space". */
    val outsideLine: String?
        get() = outsideOf?.let { "People outside $it are in this space" }
}
