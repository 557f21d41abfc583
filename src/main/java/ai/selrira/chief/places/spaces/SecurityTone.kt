package ai.selrira.chief.places.spaces

/** How a line of a space's security reads: allowed, asked first, not allowed, or a note. */
enum class SecurityTone {
    CAN,
    ASKS,
    CANT,
    NOTE,
}
