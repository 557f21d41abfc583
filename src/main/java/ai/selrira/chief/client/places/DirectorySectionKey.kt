package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/**
 * One identified list in the directory. The wire words: "pinned", "spaces",
 * "people_and_agents", "people", "agents", and "group:<id>". A key arrives
 * as a string and is validated at the boundary into a sealed type.
 */
sealed class DirectorySectionKey(val wire: String) {

    /**
     * String templates and logs show the wire word itself.
     */
    final override fun toString() = wire

    /** The group this header names, when it is one. */
    open val groupId: String?
        get() = null

    /**
     * False for Pinned and for every Group.
     */
    val isList: Boolean
        get() = this in lists

    object Pinned : DirectorySectionKey("pinned")

    object Spaces : DirectorySectionKey("spaces")

    object PeopleAndAgents : DirectorySectionKey("people_and_agents")

    object People : DirectorySectionKey("people")

    object Agents : DirectorySectionKey("agents")

    /**
     * A data class, so two keys for the same group id are equal.
     */
    data class Group(override val groupId: String) : DirectorySectionKey("group:$groupId")

    companion object {
        /** The four list headers; Pinned is not among them. */
        val lists: List<DirectorySectionKey>
            get() = listOf(Spaces, PeopleAndAgents, People, Agents)

        /** A group id on the wire: bounded, alphanumeric. */
        val GROUP = Regex("^group:[0-9A-Za-z]{1,40}$")

        /** Parse a wire key, or refuse it. The result names its own wire form. */
        fun of(wire: String?): DirectorySectionKey? =
            when {
                wire == null -> null
                // Pinned must match here, because the lists lookup below never holds it.
                wire == "pinned" -> Pinned

                // Stripping the prefix and rebuilding it gives back the same wire string, so the
                // postcondition holds.
                wire.matches(GROUP) -> Group(groupId = wire.removePrefix("group:"))

                else -> lists.firstOrNull { it.wire == wire }
            }.also { parsed ->
                check(ContractKind.POSTCONDITION, parsed == null || parsed.wire == wire) {
                    "the key names itself"
                }
            }
    }
}
