/*
 * Binds a model and one run into a suspending call that forwards to the model's discard.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ListedRun

// Discards the given run.
private class CapsListDiscardTask(
    private val model: CapsModel,
    private val run: ListedRun,
) {
    suspend operator fun invoke() = model.discard(run)
}
