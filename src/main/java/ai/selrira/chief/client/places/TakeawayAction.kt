package ai.selrira.chief.client.places

/** What the owner does to a takeaway. */
enum class TakeawayAction(val raw: String) {
    ADD("add"),
    CORRECT("correct"),
    WITHDRAW("withdraw");
}
