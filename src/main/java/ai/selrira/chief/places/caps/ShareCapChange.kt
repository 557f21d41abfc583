/*
 * Hands an item and a CapsModel.ShareChange to model.changeShare, returning its result.
 */
package ai.selrira.chief.places.caps

suspend fun shareCapChange(model: CapsModel, item: CapItem, change: CapsModel.ShareChange) = model.changeShare(item, change)
