package ai.selrira.chief.client.places

/** A titled group: a few rows, an optional summary, then folds. */
data class AddGroup(
    val title: String,
    val rows: List<AddRow>,
    val summary: String?,
    val folds: List<AddFold>,
)
