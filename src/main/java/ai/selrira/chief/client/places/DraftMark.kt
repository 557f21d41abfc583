package ai.selrira.chief.client.places

/** Where an answer in a space draft came from. */
enum class DraftMark(val wire: String) {
    WORDS("words"),
    CHIEF("chief"),
}
