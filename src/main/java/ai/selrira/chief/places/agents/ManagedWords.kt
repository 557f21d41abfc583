package ai.selrira.chief.places.agents

/** Words for a managed agent's learned memory. */
internal object ManagedWords {

    /** A memory state's name as a title: without its file ending, with spaces between its words. */
    fun state(name: String): String =
        name.substringBeforeLast('.').replace('_', ' ').replace('-', ' ').trim()
            .replaceFirstChar { it.uppercase() }
            .ifEmpty { name }
}
