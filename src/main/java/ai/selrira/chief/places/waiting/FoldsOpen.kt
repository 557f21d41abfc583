package ai.selrira.chief.places.waiting

/**
 * Which folds are opened, held by the screen.
 *
 * @param open the folds opened
 * @param toggle open or close one.
 * @param review begin reviewing one.
 */
class FoldsOpen(
    val open: Set<String>,
    val toggle: (String) -> Unit,
    val review: (String) -> Unit,
)
