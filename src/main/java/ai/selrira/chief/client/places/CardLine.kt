package ai.selrira.chief.client.places

/**
 * One line on a card: [yours] when you said it. [date] is absent when none was given.
 */
class CardLine(
    val lineId: String,
    val text: String,
    val yours: Boolean,
    val date: String?,
    /** Where the line came from, when known. */
    val sources: LineSources?,
)
