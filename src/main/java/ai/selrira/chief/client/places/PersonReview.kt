package ai.selrira.chief.client.places

/** What the owner says of a person in memory. */
enum class PersonReview(val raw: String) {
    CLOSE("close"),
    NOT_CLOSE("not_close"),
    REMOVE("remove"),
    RESTORE("restore");
}
