package ai.selrira.chief.client.places

/** What the owner says of a suggested project. */
enum class ProjectReview(val raw: String) {
    TRACK("track"),
    RENAME("rename"),
    MERGE("merge"),
    COLLABORATORS("collaborators"),
    REJECT("reject");
}
