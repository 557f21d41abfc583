package ai.selrira.chief.places.spaces

/** The actions a space's frame hands to its board. */
class SpaceFrameBoard(
    val status: (Int, String) -> Unit,
    val settings: () -> Unit,
    val more: List<Triple<String, String, () -> Unit>>,
    val chat: () -> Unit,
    val chatShows: () -> Unit,
    val memory: () -> Unit
)
