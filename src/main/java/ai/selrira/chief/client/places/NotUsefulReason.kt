package ai.selrira.chief.client.places

/** Why a card was not useful; [raw] is the wire word. */
enum class NotUsefulReason(val raw: String, val label: String, val words: String) {
    NOT_RELEVANT("not_relevant", "Not relevant", "not relevant to me"),
    ALREADY_KNEW("already_knew", "Already knew", "I already knew"),
    WRONG("wrong", "Wrong", "it was wrong"),
    TOO_OFTEN("too_often", "Too often", "too often"),
    OTHER("other", "Something else", "something else");
}
