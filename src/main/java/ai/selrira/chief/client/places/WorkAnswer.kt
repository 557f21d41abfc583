/*
 * Models the two ways an agent's question can be answered as a closed set. A Reply names the
 * message, the wait and the owner, plus an optional revision, while a Card names only a nullable
 * card id. Both variants are plain value holders whose hand-written equals, hashCode and toString
 * cover every field, so two answers built from the same values are equal and hash alike.
 */
package ai.selrira.chief.client.places

/** Answers an agent's question, either directly by [WorkAnswer.Reply] or by [WorkAnswer.Card]. */
sealed class WorkAnswer {
    /** Answers a waiting question with the reply message. */
    class Reply(messageId: String, waitId: String, ownerId: String, revision: Int?) : WorkAnswer() {
        val messageId: String
        val waitId: String
        val ownerId: String
        val revision: Int?

        init {
            this.messageId = messageId
            this.waitId = waitId
            this.ownerId = ownerId
            this.revision = revision
        }

        /**
         * Equal only to another Reply whose four fields all match; a null revision matches only
         * another null revision.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Reply) return false

            if (messageId != other.messageId) return false
            if (waitId != other.waitId) return false
            if (ownerId != other.ownerId) return false
            if (revision != other.revision) return false

            return true
        }

        /**
         * Folds the fields with multiplier 31 in declaration order, and a null revision adds 0.
         */
        override fun hashCode(): Int {
            var result = messageId.hashCode()
            result = 31 * result + waitId.hashCode()
            result = 31 * result + ownerId.hashCode()
            result = 31 * result + (revision?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Reply(messageId=" + messageId + ", waitId=" + waitId + ", ownerId=" + ownerId + ", revision=" + revision + ")"
        }
    }

    /** Answers a question carried by a card. */
    class Card(cardId: String?) : WorkAnswer() {
        val cardId: String?

        init {
            this.cardId = cardId
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Card) return false

            if (cardId != other.cardId) return false

            return true
        }

        /**
         * A null card id hashes to 0, so every Card(null) lands in the same bucket.
         */
        override fun hashCode(): Int {
            return cardId?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Card(cardId=" + cardId + ")"
        }
    }
}
