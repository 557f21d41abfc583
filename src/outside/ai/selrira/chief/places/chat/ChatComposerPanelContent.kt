/*
 * Captures the panel's state, callbacks, limit and offset so the Compose runtime can re-run it,
 * handing everything plus the runtime's composer and change flags to renderChatComposerPanel.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composer

// Re-runs the composer panel with its captured arguments.
internal class ChatComposerPanelContent(
  private val thread: ChatThread,
  private val threadComposer: ChatThread.Composer,
  private val list: List<*>,
  private val expanded: Boolean,
  private val loading: Boolean,
  private val onOpen: () -> Unit,
  private val onClose: () -> Unit,
  private val onSend: () -> Unit,
  private val onPick: (ChatDraft) -> Unit,
  private val onDraft: (ChatDraft) -> Unit,
  private val onQuery: (String) -> Unit,
  private val onReady: (Boolean) -> Unit,
  private val limit: Int,
  private val offset: Int,
) : (Composer, Int) -> Unit {
  
  override operator fun invoke(composer: Composer, changed: Int) {
    // A re-run uses the expanded, loading and callback values captured when this object was built,
    // not newer ones; argument order must match the target's parameters.
    renderChatComposerPanel(
      thread, threadComposer, list, expanded, loading,
      onOpen, onClose, onSend, onPick, onDraft, onQuery, onReady, limit, offset,
      composer, changed,
    )
  }
}
