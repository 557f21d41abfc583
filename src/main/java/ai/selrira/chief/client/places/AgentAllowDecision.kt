package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/**
 * Your answer to one request to connect: which code it showed, which keys it may use, whether it may connect.
 */
class AgentAllowDecision(
    val registrationId: String,
    val allow: Boolean,
    code: String?,
    /** What it may read and use: every key in the vault, or only some. **/
    keys: AgentKeysChoice?,
    connect: Boolean,
    /** The new agent is asked before its caps do anything. **/
    val asksFirst: Boolean,
) {
    /**
     * The code and keys are kept only when allowing, so a denial never carries either.
     */
    val code: String? = if (allow) code?.trim() else null
    val keys: AgentKeysChoice? = if (allow) keys else null
    val mayConnect: Boolean = allow && connect
    init {
        pre(AgentRegistrationLink.isId(registrationId)) { "a request to connect, by its id" }
        // Allowing needs the trimmed code to be 1 to 40 characters long.
        pre(!allow || (this.code != null && this.code.isNotEmpty() && this.code.length <= 40)) {
            "allowing carries the code the agent showed"
        }
    }

    /** The request, with the grants you chose. **/
    fun json(): JsonObject {
        // A denial sends only the request id and the word `deny`.
        if (!allow) {
            return ChiefJson.objectOf(
                "registrationId" to registrationId,
                "decision" to "deny",
            )
        }
        val granted: Any = when (val chosen = keys) {
            AgentKeysChoice.All -> "all"
            is AgentKeysChoice.Only -> chosen.ids
            // No keys chosen sends an empty list, never `all`.
            null -> emptyList<String>()
        }
        return ChiefJson.objectOf(
            "registrationId" to registrationId,
            "decision" to "allow",
            "code" to code,
            "keys" to granted,
            "connect" to mayConnect,
            "approvalMode" to if (asksFirst) "confirm" else "auto",
        )
    }
}
