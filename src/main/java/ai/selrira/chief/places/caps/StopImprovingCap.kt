/*
 * Delegates to model.stopImproving for one item and returns its result unchanged.
 */
package ai.selrira.chief.places.caps

suspend fun stopImprovingCap(model: CapsModel, item: CapItem) = model.stopImproving(item)
