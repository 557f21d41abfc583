/*
 * Holds a composer's arguments so the Compose runtime can call it again with a Composer and change
 * flags, forwarding everything unchanged to renderChatComposer.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composer

// Re-runs the composer with its captured arguments.
internal class ChatComposerContent(
  private val model: ChatModel,
  private val thread: ChatThread,
  private val threadComposer: ChatThread.Composer,
  private val text: String,
  private val label: String,
  private val enabled: Boolean,
  private val hint: String,
  private val note: String?,
  private val index: Int,
  private val count: Int,
) : (Composer, Int) -> Unit {
  
  override operator fun invoke(composer: Composer, changed: Int) {
    // Arguments are positional and must follow renderChatComposer's parameter order; changed is
    // passed through as given.
    renderChatComposer(model, thread, threadComposer, text, label, enabled, hint, note, index, count, composer, changed)
  }
}
