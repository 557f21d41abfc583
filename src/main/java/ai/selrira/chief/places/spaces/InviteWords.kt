package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** What the invite surfaces say, kept in one place so they agree. */
object InviteWords {
    /** The button that makes a space's share link. */
    const val makeLink = "Make a share link"

    /** The button that sends an invitation by email. */
    const val emailSend = "Invite"

    /** The owner's caption over the invite, in the space's own name. */
    fun title(space: String): String {
        pre(space.isNotBlank()) { "a named space" }
        return "Invite to $space"
    }

    /** Whose links these are, said where the owner reads them: the space's admins invite. */
    fun adminInvites(space: String): String {
        pre(space.isNotBlank()) { "a named space" }
        return "An admin of $space invites people."
    }

    /** The disclosure of how many came in through a link, as a door rather than a tally. */
    fun cameIn(count: Int): String {
        // Zero is allowed and reads "0 came in ›".
        pre(count >= 0) { "a count" }
        return "$count came in ›"
    }

    /** For the sheet shown when someone closes a link that people are still waiting through. */
    fun stopping(count: Int): String {
        // The sheet only makes sense when someone waits, so zero is rejected; one takes the
        // singular.
        pre(count > 0) { "someone waits" }
        return if (count == 1) "1 person waiting through this link will be told it was stopped."
               else "$count people waiting through this link will be told it was stopped."
    }

    /** How many ask to join, leading on to the waiting list. */
    fun asking(count: Int): String {
        // Zero is rejected, since with nobody asking there is nothing to lead on to.
        pre(count > 0) { "someone asks" }
        return if (count == 1) "1 asks to join › Waiting" else "$count ask to join › Waiting"
    }
}
