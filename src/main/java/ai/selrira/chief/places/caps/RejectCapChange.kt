/*
 * Calls model.decideChange with false; acceptCapChange passes true for the same call.
 */
package ai.selrira.chief.places.caps

suspend fun rejectCapChange(model: CapsModel) = model.decideChange(false)
