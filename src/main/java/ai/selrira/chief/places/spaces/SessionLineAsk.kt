package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpaceNamedSession

import androidx.compose.runtime.MutableState

/** Ask one saved session something and put the outcome in [said]. */
internal suspend fun sessionLineAsk(
  model: SpacesModel,
  space: String,
  session: SpaceNamedSession,
  wording: String,
  said: MutableState<String?>,
) {
  // Starts as the generic failure text, so an exception other than ChiefError still leaves that
  // text in said through finally.
  var gave = ChiefError.wentWrong().message
  try {
    model.askSession(space, session, wording)
    gave = "Asked ${session.name}. Its answer comes back to you."
  } catch (e: ChiefError) {
    gave = e.message
  } finally {
    said.value = gave
  }
}
