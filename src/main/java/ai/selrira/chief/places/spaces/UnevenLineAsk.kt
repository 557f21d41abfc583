package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

/** Run askSame for the person: the answer goes to [said], a failure to [problem]; [busy] is cleared after. */
internal suspend fun unevenLineAsk(
  spaces: SpacesModel,
  space: String,
  person: SpacePerson,
  said: MutableState<String?>,
  problem: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  try {
    // A Failed read sets only problem and leaves said unchanged.
    when (val read = placeAttempt { spaces.askSame(space, person.id) }) {
      is PlaceRead.Got -> said.value = read.got.said
      is PlaceRead.Failed -> problem.value = read.error.message
    }
  } catch (e: Throwable) {
    // Any throwable escaping here shows the generic message and is then rethrown.
    problem.value = ChiefError.wentWrong().message
    throw e
  } finally {
    // Runs on return and on throw, so busy never stays set.
    busy.value = false
  }
}
