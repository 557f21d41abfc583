package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpaceNamedSession

/** Ask one saved session something and hand the outcome to [said]. */
internal suspend fun askSession(
  model: SpacesModel,
  space: String,
  session: SpaceNamedSession,
  wording: String,
  said: (String?) -> Unit,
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
    said(gave)
  }
}
