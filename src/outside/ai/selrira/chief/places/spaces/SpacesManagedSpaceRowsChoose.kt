/*
 * Clears the tag choice by passing null to the model's chooseTag.
 */
package ai.selrira.chief.places.spaces

private suspend fun spacesManagedSpaceRowsChoose(model: SpacesModel) { model.chooseTag(null) }
