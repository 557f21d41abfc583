package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A hire's answer as the client reads it: `{agent, managed, setup, replayed}`.
 */
class ManagedAnswer(
    val agent: JsonElement,        // the agent as the answer gives it
    val managed: ManagedState?,    // its managed state
    val setup: ManagedSetup,       // the setup progress
    val replayed: Boolean,         // whether this was a repeat of an earlier request
) {
    /** The agent's id. */
    val id: String? get() = agent.get("agentId").string ?: agent.get("id").string

    /** The agent's chat address, without a leading `@`. */
    val slug: String? get() = agent.get("slug").string?.removePrefix("@")

    companion object {
        /** Reads an answer with an agent object, or `null`; `managed` is taken top-level, else off the agent. */
        fun of(answer: JsonElement): ManagedAnswer? {
            // An answer whose `agent` is missing or not an object yields no answer at all.
            val agent = answer.get("agent") as? JsonObject ?: return null
            // A top-level `managed` key wins over the one on the agent.
            val managed = answer.get("managed") ?: agent.get("managed")
            // Setup always gets a value, even when the answer has none, and a missing `replayed`
            // counts as a first request.
            return ManagedAnswer(
                agent = agent,
                managed = ManagedState.of(managed),
                setup = ManagedSetup.of(answer.get("setup")),
                replayed = answer.get("replayed").bool ?: false,
            )
        }
    }
}
