package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * One page of a space's thread: its [messages], the [before] cursor, the open [requests] and the
 * [working] signal, each optional but [messages].
 *
 * Every message appears at most once in a page.
 */
public class SpacePage(
    public val messages: List<SpacePlaceMessage>,
    public val before: String? = null,
    public val requests: List<SpaceRequest> = emptyList(),
    public val working: String? = null,
) {

    /**
     * Message ids must be unique, and an empty list passes. Ids [a, b, a] give a set of 2 against
     * 3 messages and fail, so merged pages need duplicates removed before construction.
     */
    init {
        pre(messages.map { it.id }.toSet().size == messages.size) { "every message once" }
    }

    /**
     * The message and request lists compare in order, so the same messages in another order are
     * unequal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpacePage) return false
        if (messages != other.messages) return false
        if (before != other.before) return false
        if (requests != other.requests) return false
        if (working != other.working) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = messages.hashCode()
        result = 31 * result + (before?.hashCode() ?: 0)
        result = 31 * result + requests.hashCode()
        result = 31 * result + (working?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): kotlin.String =
        "SpacePage(messages=$messages, before=$before, requests=$requests, working=$working)"

    public companion object
}
