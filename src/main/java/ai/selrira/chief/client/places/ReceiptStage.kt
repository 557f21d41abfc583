package ai.selrira.chief.client.places

/** How far a sent message got. */
enum class ReceiptStage() {
    SENT,
    DELIVERED,
    READ;
}
