package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingFold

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
    val review: (WaitingFold) -> Unit,
)
