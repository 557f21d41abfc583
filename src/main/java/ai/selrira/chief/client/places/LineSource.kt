package ai.selrira.chief.client.places

/**
 * Where a conclusion came from — the line's one working disclosure.
 *
 * Its name, in words the person can read (a conversation, the card it made,
 * the source it keeps — never a row id), with a door back when there is one.
 */
class LineSource(
    val kind: String,
    val label: String,
    /** A card's, or a conversation's, slot handle — `a/<id>` / `o/<id>`. */
    val handle: String?,
    /** A deep link back to the place the note reached from. */
    val app: String?,
) {
    /** Whether the row is a door; a row without one names its source and stops. */
    val opens: Boolean get() = handle != null || app != null
}
