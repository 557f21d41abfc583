package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.GuestConnector
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Duration
import java.time.Instant

/** The wording of the person you invited in — the owner's view of a guest. */
object GuestWords {
    /** "Invite to sign up" when they aren't in yet, "Manage account" otherwise. */
    fun account(signUp: String?): String = (if (signUp == "none") "Invite to sign up" else "Manage account")
        .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" } }

    /** "Hasn’t signed up" / "Sign-up email sent". Null for any other state. */
    fun signUp(signUp: String?): String? = when (signUp) {
        "none" -> "Hasn’t signed up"
        "mailed" -> "Sign-up email sent"
        else -> null
    }

    /** The mark worn by an agent a guest brought along, naming whose guest it is. */
    fun agentMark(owner: String): String {
        val mark = "Agent · ${SpaceWords.firstName(owner)}'s · guest"
        check(ContractKind.POSTCONDITION, mark.isNotEmpty()) { "words" }
        return mark
    }

    /** How long ago, in minutes, hours or days. */
    fun ago(at: Instant, now: Instant = Instant.now()): String {
        // A moment after now, as from a skewed clock, clamps to zero and reads "just now" rather
        // than a negative count.
        val minutes = maxOf(0, Duration.between(at, now).toMinutes())
        // Rounds to the nearest hour: 90 minutes reads "2 hours ago", 60 reads "1 hour ago".
        val hours = Math.round(minutes / 60.0)
        // Days round from the already rounded hours, so 1410 minutes (23.5 hours) becomes 24 hours
        // and reads "1 day ago".
        val days = Math.round(hours / 24.0)
        val said = when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            // Math.round gives a Long, hence the comparison with 1L.
            hours < 24 -> "$hours ${if (hours == 1L) "hour" else "hours"} ago"
            else -> "$days ${if (days == 1L) "day" else "days"} ago"
        }
        check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "words" }
        return said
    }

    /** When the guest last read, or that they haven't read yet. */
    fun lastRead(lastRead: Instant?): String = when (val said = lastRead?.let { ago(it) }) {
        // ago never gives null, so this branch is only for a guest with no read time.
        null -> "Hasn't read yet"
        else -> "Last read $said"
    }

    /** A guest with their agent: the guest's name, then the agent's. */
    fun withAgent(name: String, agent: String): String = "$name, with their agent $agent"

    /** "Reads like <name>, who's in this space." */
    fun readsLike(name: String): String = "Reads like $name, who's in this space"

    /** How they got in, in the owner's words. Null for a way that isn't listed. */
    fun via(via: String?): String? = when (via) {
        "browser" -> "their browser"
        "link" -> "a link from their AI"
        "address" -> "their address"
        "code" -> "their come-back code"
        "connector" -> "their AI, signed in"
        "session" -> "their AI"
        "confirm" -> "their browser, for their AI"
        "mail" -> "a mailed link"
        else -> null
    }

    /** "Last here 3 days ago · by their browser": when, and by what, if that is known. */
    fun lastHere(at: Instant, by: String?): String {
        // An unlisted or null way leaves no suffix: "Last here 3 days ago".
        val method = via(by)?.let { " · by $it" }.orEmpty()
        return "Last here ${ago(at)}$method"
    }

    /** What removing this guest ends, in the owner's words: each client signed in as this guest,
     *  with when it was last used. */
    fun connectors(held: List<GuestConnector>): String {
        // An empty list would name nobody, so at least one connector is required.
        pre(held.isNotEmpty()) { "a connector to name" }
        // Each connector's time is measured against its own call to Instant.now().
        val names = held.joinToString("; ") { "${it.client} (its own name), last used ${ago(it.lastUsedAt)}" }
        return "Signed-in connector: $names. Removing them ends it."
            .also { s -> check(ContractKind.POSTCONDITION, held.all { it.client in s }) { "every connector named" } }
    }
}
