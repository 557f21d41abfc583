package ai.selrira.chief.shell

/** What the Work board is narrowed to: every space, your own, or one space. */
sealed class BoardScope {
    data object All : BoardScope()

    data object Yours : BoardScope()

    data class Space(val id: String) : BoardScope()

    companion object {
        /** One space's board when a space is named, else every space's. */
        fun of(space: String?): BoardScope = space?.let(::Space) ?: All
    }
}
