/*
 * Opens evidence on the model using the handle of an Original open target.
 */
package ai.selrira.chief.places.world

private suspend fun worldMapBridgeOpen(model: WorldModel, target: WorldOpen.Original) =
    model.openEvidence(target.handle)
