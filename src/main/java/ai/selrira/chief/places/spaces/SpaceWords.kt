package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object SpaceWords {
    /** The first word of a name, or "Someone" when there is none. */
    fun firstName(name: String): String {
        // A blank name splits to a single empty word, which falls back to "Someone"; "  Ana Lee"
        // gives "Ana".
        val first =
            name.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotEmpty() }
                ?: "Someone"
        check(ContractKind.POSTCONDITION, first.isNotEmpty()) { "a word" }
        return first
    }

    /**
     * The built-in assistant is named after its owner ("Your Chief" or
     * "<first name>'s Chief"); any other agent keeps its own name, and an
     * empty one reads as "An agent".
     */
    fun agentName(
        name: String,
        kind: String?,
        owner: String,
        yours: Boolean,
    ): String {
        val result =
            if (kind == "assistant") {
                if (yours) "Your Chief" else "${firstName(owner)}'s Chief"
            } else {
                name.ifEmpty { "An agent" }
            }
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "a name" }
        return result
    }

    fun agentName(agent: SpaceAgent): String =
        agentName(agent.name, agent.kind, agent.owner.name, agent.yours)

    fun whose(
        owner: String,
        yours: Boolean,
    ): String {
        val result = if (yours) "Yours" else "${firstName(owner)}'s"
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "whose" }
        return result
    }

    /**
     * Who asked for a request: "You" or the person's name when no agent asked,
     * otherwise "Your " or "<first name>'s " before the agent's name, without
     * repeating an owner prefix the agent's name already carries.
     */
    fun asker(
        request: SpaceRequest,
        myUserId: String?,
    ): String {
        val asker = request.from
        // A missing user id never counts as mine, even when myUserId is also null.
        val mine = asker.userId != null && asker.userId == myUserId
        val owner = "${firstName(asker.name)}'s "
        val who =
            request.fromAgentName?.let { agent ->
                val whoseAlready =
                    agent.lowercase(Locale.ROOT).startsWith(owner.lowercase(Locale.ROOT))
                // The owner prefix is matched case-insensitively and dropped, so an agent named
                // "ana's Chief" asked for by Ana reads "Ana's Chief" rather than "Ana's ana's
                // Chief".
                if (whoseAlready) agent.drop(owner.length) else agent
            } ?: return if (mine) "You" else asker.name
        val built = (if (mine) "Your " else owner) + who
        check(ContractKind.POSTCONDITION, built.isNotEmpty()) { "who asked" }
        return built
    }

    /** "1 agent" / "4 agents". */
    fun counted(
        n: Int,
        one: String,
        many: String,
    ): String {
        pre(n >= 0) { "a count" }
        // Only exactly one takes the singular, so zero reads "0 agents".
        return "$n ${if (n == 1) one else many}"
    }

    /** ["You", "Chief"] -> "You and Chief"; an empty list reads as "Nobody yet". */
    fun together(names: List<String>): String {
        val last = names.lastOrNull() ?: return "Nobody yet"
        val result =
            if (names.size == 1) last else "${names.dropLast(1).joinToString(", ")} and $last"
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "words" }
        return result
    }

    /** "Mon 8 Jun" — in the reader's own time zone and locale. */
    fun until(date: Instant): String =
        DateTimeFormatter
            .ofPattern("EEE d MMM", Locale.getDefault())
            .format(date.atZone(ZoneId.systemDefault()))
}
