package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** A member named in a message: a person by [userId], or an agent by [agentId]. */
class ChatMention private constructor(
    val kind: Kind,
    val userId: String?,
    val agentId: String?,
    val deviceId: String?,
) {
    init {
        pre((kind == Kind.PERSON) == (userId != null) && (kind == Kind.AGENT) == (agentId != null)) {
            "a person by id, or an agent by id"
        }
    }

    /** Who is named; [wire] is its `kind`. */
    enum class Kind(val wire: String) {
        PERSON("person"),
        AGENT("agent"),
        OWN_CHIEF("own_chief"),
    }

    /** The wire form: the kind and the id it names. */
    fun json(): Map<String, Any?> = when (kind) {
        Kind.PERSON -> mapOf("kind" to kind.wire, "userId" to userId)
        Kind.AGENT -> mapOf("kind" to kind.wire, "agentId" to agentId)
        Kind.OWN_CHIEF -> mapOf("kind" to kind.wire, "deviceId" to deviceId)
    }

    override fun equals(other: Any?): Boolean =
        other is ChatMention && kind == other.kind && userId == other.userId && agentId == other.agentId &&
            deviceId == other.deviceId

    override fun hashCode(): Int = listOf(kind, userId, agentId, deviceId).hashCode()

    companion object {
        fun person(userId: String): ChatMention = ChatMention(Kind.PERSON, userId, null, null)

        fun agent(agentId: String): ChatMention = ChatMention(Kind.AGENT, null, agentId, null)

        /** A mention read back from a saved draft; null when its fields don't make one. */
        fun restored(kind: String, userId: String?, agentId: String?, deviceId: String?): ChatMention? = when (kind) {
            Kind.PERSON.wire -> userId?.let(::person)
            Kind.AGENT.wire -> agentId?.let(::agent)
            Kind.OWN_CHIEF.wire -> ChatMention(Kind.OWN_CHIEF, null, null, deviceId)
            else -> null
        }
    }
}
