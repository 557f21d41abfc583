package ai.selrira.chief.sync

/** What an optimistic mutation does to a kept object, as its row in the store names it. */
enum class SyncMutationOp(val wire: String) {
    PATCH("patch"),
    DELETE("delete");

    companion object {
        /** The op a stored row names, or null for a word this version doesn't know. */
        fun of(wire: String?): SyncMutationOp? = entries.firstOrNull { it.wire == wire }
    }
}
