package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.net.URI
import java.net.URISyntaxException

/**
 * Reading the id out of a registration link.
 */
object AgentRegistrationLink {
    /** An id is 1 to 40 letters, digits, `_` or `-`. */
    fun isId(id: String): Boolean = id.matches(Regex("^[A-Za-z0-9_-]{1,40}$"))

    /**
     * The id that follows `agents/allow/` in the link's path, any other link nothing.
     */
    fun registrationId(text: String): String? {
        val raw = text.trim()
        // Text over 2,000 characters is refused before parsing.
        if (raw.isEmpty() || raw.length > 2_000) return null
        val uri = try {
            URI(raw)
        } catch (_: URISyntaxException) {
            return null
        }
        // An opaque URI has no path and yields nothing.
        val path = uri.path
            ?: return null
        val segments = path.split("/").filter { it.isNotEmpty() }
        // Only the first allow segment counts, in any case, and it must follow agents. For
        // "/x/agents/allow/ab1" the id is ab1, and the id keeps its case.
        val at = segments.indexOfFirst { it.lowercase() == "allow" }
        if (at <= 0) return null
        if (segments[at - 1].lowercase() != "agents") return null
        val id = segments.getOrNull(at + 1) ?: return null
        if (!isId(id)) return null
        check(ContractKind.POSTCONDITION, isId(id)) { "a request's id" }
        return id
    }

}
