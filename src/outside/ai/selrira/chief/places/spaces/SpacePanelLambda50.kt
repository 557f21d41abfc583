package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.Composer

// Hands the composer and its changed flags, together with the captured arguments, to the space panel content lambda.
class SpacePanelLambda50(private val model: ChatModel, private val space: String, private val people: SpacePeople, private val sheet: PanelSheet?, private val onSelect: Function1<*, *>?, private val onDismiss: Function0<*>?, private val onChange: Function1<*, *>?, private val onDone: Function0<*>?, private val changed: Int) : Function2<Any?, Any?, Any?> {
  /**
   * The casts assume the first argument is a Composer and the second a non-null Int; anything else
   * throws before the panel lambda runs.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? { return spacePanelLambda(model, space, people, sheet, onSelect, onDismiss, onChange, onDone, changed, p1 as Composer, (p2 as Int)) }
}
