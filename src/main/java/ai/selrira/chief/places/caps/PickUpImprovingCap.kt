/*
 * Delegates to model.pickUpImproving for one item and returns its result unchanged.
 */
package ai.selrira.chief.places.caps

suspend fun pickUpImprovingCap(model: CapsModel, item: CapItem) = model.pickUpImproving(item)
