package ai.selrira.chief.client.places

/** The outcome of revoking a cap. */
public class CapRevoked(
    /** Anything was actually revoked. */
    public val revoked: Boolean,
    /** The other caps that went down with it. */
    public val alsoRevoked: List<Any>,
) {
    /**
     * Equal when both fields match; list equality also compares order, so the same caps in another
     * order are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CapRevoked) return false
        if (revoked != other.revoked) return false
        if (alsoRevoked != other.alsoRevoked) return false
        return true
    }

    /**
     * Uses the same two fields as equals, so equal outcomes hash alike.
     */
    override fun hashCode(): Int = revoked.hashCode() * 31 + alsoRevoked.hashCode()

    override fun toString(): String = "CapRevoked(revoked=$revoked, alsoRevoked=$alsoRevoked)"
}
