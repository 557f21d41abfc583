package ai.selrira.chief.places.collaboration

/** Which side of a space shows: its chat, its memory, or its Work board. */
enum class SpaceSide {
    CHAT,
    MEMORY,
    BOARD,
}
