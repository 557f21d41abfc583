package ai.selrira.chief.client.places

/**
 * Delivery checks for a conversation message, derived from a task turn, a direct message, a shared event or a staff
 * delivery. Pure of UI and storage.
 */
data class ConversationTicks(val stage: ReceiptStage, val word: String) {
    /**
     * SENT shows one tick; DELIVERED and READ both show two and differ only by blue.
     */
    val count: Int get() = if (stage == ReceiptStage.SENT) 1 else 2
    val blue: Boolean get() = stage == ReceiptStage.READ
    /**
     * A server word passed through by stateTicks counts as a problem only if it is one of these or
     * ends in " not delivered".
     */
    val problem: Boolean get() = word in PROBLEM_WORDS || word.endsWith(" not delivered")

    companion object {
        @JvmField
        val PROBLEM_WORDS = setOf(
            "Not delivered",
            "Failed",
            "Stopped",
            "Couldn't confirm",
            "Ended · computer lost",
        )

        /** An interrupted turn whose computer was lost is an ending, not a stop. */
        fun turn(status: String?, computerLost: Boolean): ConversationTicks =
            if (status == "interrupted" && computerLost) {
                // This word is in PROBLEM_WORDS, so it shows as a problem at SENT, like "Stopped".
                ConversationTicks(ReceiptStage.SENT, "Ended · computer lost")
            } else {
                stateTicks(status)
            }

        fun stateTicks(state: String?): ConversationTicks = when (state) {
            // A missing state reads as "Sent", the same as "queued".
            null -> ConversationTicks(ReceiptStage.SENT, "Sent")
            "unknown" -> ConversationTicks(ReceiptStage.SENT, "Couldn't confirm")
            "queued" -> ConversationTicks(ReceiptStage.SENT, "Sent")
            "claimed", "starting" -> ConversationTicks(ReceiptStage.DELIVERED, "Chief received")
            "accepted", "running" -> ConversationTicks(ReceiptStage.DELIVERED, "Chief working")
            "stopping" -> ConversationTicks(ReceiptStage.DELIVERED, "Chief stopping")
            "interrupted" -> ConversationTicks(ReceiptStage.SENT, "Stopped")
            "completed" -> ConversationTicks(ReceiptStage.READ, "Chief answered")
            "failed" -> ConversationTicks(ReceiptStage.SENT, "Failed")
            else -> ConversationTicks(ReceiptStage.SENT, state) // the server's own words for a state this client does not know
        }

        /** A direct message's own lifecycle. Delivered counts as Read only with a [reference] and the app-opened
         * watermark [seen]; otherwise it stays Delivered. */
        fun directed(status: String?, reference: String?, seen: Boolean): ConversationTicks = when (status) {
            "delivered" -> if (reference != null && seen) {
                ConversationTicks(ReceiptStage.READ, "Read")
            } else {
                ConversationTicks(ReceiptStage.DELIVERED, "Delivered")
            }
            "not_delivered", "failed" -> ConversationTicks(ReceiptStage.SENT, "Not delivered")
            else -> ConversationTicks(ReceiptStage.SENT, "Sent")
        }

        /** A shared event's stage, in its plain word. */
        fun shared(stage: ReceiptStage): ConversationTicks = when (stage) {
            ReceiptStage.SENT -> ConversationTicks(stage, "Sent")
            ReceiptStage.DELIVERED -> ConversationTicks(stage, "Delivered")
            ReceiptStage.READ -> ConversationTicks(stage, "Read")
        }

        /** A staff delivery is delivered, working or settled. A settlement becomes Read only when done and not
         * declined. */
        fun staffDelivery(status: String?, phase: String?, decision: String?, text: String?): ConversationTicks {
            // Null, empty or whitespace-only text shows "Sent"; any other text is kept as given,
            // untrimmed.
            val word = if (text.isNullOrBlank()) {
                "Sent"
            } else {
                text
            }
            val stage = when {
                // A settled delivery that is not done, or is declined, falls to SENT, as does any
                // unknown status.
                status == "delivered" || status == "working" -> ReceiptStage.DELIVERED
                // A null decision is not "declined", so settled and done with no decision reads as
                // Read.
                status == "settled" && phase == "done" && decision != "declined" -> ReceiptStage.READ
                else -> ReceiptStage.SENT
            }
            return ConversationTicks(stage, word)
        }
    }
}
