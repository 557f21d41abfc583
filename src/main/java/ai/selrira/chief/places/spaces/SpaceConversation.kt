package ai.selrira.chief.places.spaces

/** One discussion as the sheet lists it. */
class SpaceConversation(
    val id: String,
    val title: String,
    val waiting: Int,
    val unread: Int,
    val archived: Boolean = false,
)
