package ai.selrira.chief.client.places

/**
 * The guests of a Space, as the operator's list shows them.
 *
 * @property guests The guests listed.
 * @property more True when more guests exist beyond those listed.
 * @property mine True when the list is the caller's own Space's.
 */
public data class SpaceGuestList(
    val guests: List<SpaceGuest>,
    val more: Boolean,
    val mine: Boolean,
)
