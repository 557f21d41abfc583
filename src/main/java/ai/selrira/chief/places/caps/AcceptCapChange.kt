/*
 * Settles a change through model.decideChange with true; rejectCapChange passes false instead.
 */
package ai.selrira.chief.places.caps

suspend fun acceptCapChange(model: CapsModel) = model.decideChange(true)
