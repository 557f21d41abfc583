/*
 * Calls model.improve with the words and the versionId as its third argument.
 */
package ai.selrira.chief.places.caps

suspend fun improveCapWithVersion(model: CapsModel, item: CapItem, words: String, versionId: String) {
  model.improve(item, words, versionId)
}
