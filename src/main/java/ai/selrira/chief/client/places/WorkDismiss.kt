/*
 * Lists the two ways to dismiss an agent's question: PutAway, a value naming the owner and the
 * wait, or the single Stop object, which carries no data.
 */
package ai.selrira.chief.client.places

/** Dismisses an agent's question. */
sealed class WorkDismiss {
    /** Puts a waiting question away without answering it. */
    class PutAway(
        val ownerId: String,
        val waitId: String,
    ) : WorkDismiss() {
        /**
         * Equal only when both ownerId and waitId match; Stop needs no override because it is a
         * data object.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PutAway) return false

            if (ownerId != other.ownerId) return false
            if (waitId != other.waitId) return false

            return true
        }

        override fun hashCode(): Int {
            var result = ownerId.hashCode()
            result = 31 * result + waitId.hashCode()
            return result
        }

        override fun toString(): String {
            return "PutAway(ownerId=" + ownerId + ", waitId=" + waitId + ")"
        }
    }

    /** Stops the work. */
    data object Stop : WorkDismiss()
}
