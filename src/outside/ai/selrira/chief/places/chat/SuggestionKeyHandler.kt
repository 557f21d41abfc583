/*
 * Key handler for the composer field: a hardware Enter either accepts the first suggestion or
 * sends the draft, while other keys and modified Enters pass through.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

// Private composer Enter key handler.
internal class SuggestionKeyHandler(
  private val suggestions: List<ComposerSuggestion>,
  private val chat: ChatModel,
  private val thread: ChatThread,
  private val composer: ChatThread.Composer,
  private val partial: String,
  private val field: MutableState<TextFieldValue>,
  private val dismissed: MutableState<ComposerSuggestion?>,
) : (KeyEvent) -> Boolean {
  
  override operator fun invoke(event: KeyEvent): Boolean {
    val native = event.nativeKeyEvent
    // Returning false lets the event reach the text field.
    if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
    // Soft-keyboard events and text still being composed by the IME are left to the field.
    if (native.deviceId == -1 || field.value.composition != null) return false
    // Shift+Enter and Alt+Enter are left to the field.
    if ((native.metaState and (android.view.KeyEvent.META_SHIFT_ON or android.view.KeyEvent.META_ALT_ON)) != 0) return false
    // Key-up and auto-repeat events of Enter are consumed without acting, so holding Enter
    // triggers one choose or send, not one per repeat.
    if (event.type != KeyEventType.KeyDown || native.repeatCount > 0) return true
    if (suggestions.isNotEmpty()) {
      // Clears the dismissed suggestion before choosing, passing the captured partial text along.
      dismissed.value = null
      chat.choose(thread, composer, suggestions.first(), partial)
    } else if (composer.canSend) composer.send()
    // Enter is consumed even when nothing can be sent, so it never reaches the field.
    return true
  }
}
