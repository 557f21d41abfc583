package ai.selrira.chief.places.spaces

/** Which sheet a space's frame has open. */
enum class SpaceSheet {
    SPACE,
    NEW_DISCUSSION,
    INVITE,
    ADD_CAP,
}
