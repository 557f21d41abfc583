package ai.selrira.chief.places.memory

/**
 * Shape checks for the ids used by the memory map: selection ids and decision scopes.
 */
object MemoryMapIds {
    /** The map's canonical selection ID. Anchored shape covers place / line / decision /
     * lane / agent / correction / self / list. Bounded at 260 characters by [selection]. */
    val selection: Regex = Regex(
        "^(place:(project:[a-z0-9-]{1,200}|space:[0-9A-HJKMNP-TV-Z]{26}" +
            "|discussion:[0-9a-f-]{36}|shared-project:[0-9a-f-]{36}|own)" +
            "|line:[0-9a-f-]{36}|decision:[0-9a-f-]{36}" +
            "|lane:[A-Za-z0-9:-]{1,220}\\|(you|agents)|agent:[0-9a-f-]{36}" +
            "|correction:[A-Za-z0-9/._:-]{1,120}|self|list)$",
    )

    /** UUID shape of a single id in the `ids:` arm of [decisionScope]. */
    val decisionId: Regex = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /**
     * The length check runs before the regex, so overlong input is never matched.
     */
    fun selection(id: String): Boolean = id.length <= 260 && selection.matches(id)

    /** A scope is a place or agent selection, or `ids:` followed by 1 to 14 distinct decision ids. */
    fun decisionScope(scope: String): Boolean = when {
        scope.startsWith("place:") || scope.startsWith("agent:") -> selection(scope)
        // 521 is the longest valid form: 4 for "ids:", 14 ids of 36 characters (504), and 13
        // commas.
        scope.startsWith("ids:") && scope.length <= 521 -> {
            val ids = scope.removePrefix("ids:").split(',')
            // An empty segment, such as from "ids:" alone or a trailing comma, fails the
            // full-string UUID match; repeated ids are rejected.
            ids.size in 1..14 && ids.distinct().size == ids.size && ids.all(decisionId::matches)
        }
        else -> false
    }
}
