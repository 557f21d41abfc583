/*
 * A click adapter that passes a picked suggestion to chooseSuggestion, together with the captured
 * model, thread, composer, text and state.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

// Private suggestion click adapter.
internal class SuggestionPicker(
  private val model: ChatModel,
  private val thread: ChatThread,
  private val threadComposer: ChatThread.Composer,
  private val text: String,
  private val state: MutableState<*>,
) : (ComposerSuggestion) -> Unit {
  
  override operator fun invoke(suggestion: ComposerSuggestion) {
    // The text is fixed at construction.
    chooseSuggestion(model, thread, threadComposer, text, state, suggestion)
  }
}
