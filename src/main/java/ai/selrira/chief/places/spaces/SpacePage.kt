package ai.selrira.chief.places.spaces

/** Which page of a space's frame shows: its thread, memory, people, or security. */
enum class SpacePage {
    THREAD,
    MEMORY,
    PEOPLE,
    PEOPLE_SETTINGS,
    SECURITY,
    SETTINGS,
    DRAFT,
}
