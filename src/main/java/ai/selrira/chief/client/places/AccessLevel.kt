package ai.selrira.chief.client.places

/** How far a person may ask your Chief: as a member, or only in shared spaces. */
enum class AccessLevel(val wire: String) {
    MEMBER("member"),
    SPACE_ONLY("space_only");

    companion object {
        fun of(raw: String?): AccessLevel? = entries.firstOrNull { it.wire == raw }
    }
}
