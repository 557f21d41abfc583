/*
 * Turns a suggestion into words via improveWithWords, then calls model.improve tagged with the
 * suggestion's id.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapSuggestion

suspend fun improveCapWithSuggestion(model: CapsModel, item: CapItem, idea: CapSuggestion) {
  model.improve(item, improveWithWords(idea), suggestion = idea.id)
}
