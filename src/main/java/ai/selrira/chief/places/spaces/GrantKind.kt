package ai.selrira.chief.places.spaces

/** What a line of a grant says: what it can do, what it cannot, or how long it lasts. */
enum class GrantKind {
    CAN,
    CANNOT,
    LASTS,
}
