package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * What the service gave back for an accepted join: the space joined and, when given, a landing.
 */
public class JoinAccepted(
    public val spaceId: String,
    public val landing: String?,
) {
    /**
     * landing may be null; only spaceId is checked.
     */
    init {
        pre(spaceId.isNotEmpty()) { "the space joined" }
    }

    /**
     * The pattern is anchored at both ends and fixes the length. A token is exactly 47 characters:
     * 4 for cbj_ and 43 after.
     */
    public companion object {
        /** A join token is `cbj_` then 43 characters of base64url without padding. */
        private val TOKEN = Regex("^cbj_[A-Za-z0-9_-]{43}$")

        /** Whether [token] has the shape of a join token. */
        public fun isToken(token: String): Boolean = TOKEN.matches(token)
    }

    override fun equals(other: Any?): Boolean =
        other is JoinAccepted && spaceId == other.spaceId && landing == other.landing

    override fun hashCode(): Int = 31 * spaceId.hashCode() + (landing?.hashCode() ?: 0)

    override fun toString(): String = "JoinAccepted(spaceId=$spaceId, landing=$landing)"
}
