package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

/** Run askSame for the person: the answer goes to [said], a failure to [problem]; [busy] is cleared after. */
internal suspend fun askUneven(
  spaces: SpacesModel,
  space: String,
  person: SpacePerson,
  said: (String?) -> Unit,
  problem: (String?) -> Unit,
  busy: (Boolean) -> Unit,
) {
  try {
    // A Failed read sets only problem and leaves said unchanged.
    when (val read = placeAttempt { spaces.askSame(space, person.id) }) {
      is PlaceRead.Got -> said(read.got.said)
      is PlaceRead.Failed -> problem(read.error.message)
    }
  } catch (e: Throwable) {
    // Any throwable escaping here shows the generic message and is then rethrown.
    problem(ChiefError.wentWrong().message)
    throw e
  } finally {
    // Runs on return and on throw, so busy never stays set.
    busy(false)
  }
}
