/*
 * Hands an item and the given words to model.answer, returning Unit.
 */
package ai.selrira.chief.places.caps

suspend fun answerImprovingCap(model: CapsModel, item: CapItem, words: String) {
  model.answer(item, words)
}
