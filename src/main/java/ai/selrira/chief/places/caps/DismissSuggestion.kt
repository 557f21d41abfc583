/*
 * Forwards a suggestion's dismissal to the caps model, suspending until done.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapSuggestion

/** Dismiss a suggestion. */
suspend fun dismissSuggestion(model: CapsModel, suggestion: CapSuggestion) {
  model.dismiss(suggestion)
}
