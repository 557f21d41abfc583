package ai.selrira.chief.places.caps

/** What the caps place opens on: the list, or one cap by its id or its held id. */
sealed class CapsOpening {
    object List : CapsOpening()
    data class Cap(val id: String) : CapsOpening()
}
