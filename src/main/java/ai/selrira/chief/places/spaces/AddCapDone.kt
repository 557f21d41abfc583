package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAddableCap
import ai.selrira.chief.client.places.SpacesApi
import kotlin.jvm.internal.Ref

/**
 * Bring [cap] into [space] ([SpacesApi.bring]); [added] follows the engine's
 * answer. Returns the guest note, or empty.
 */
internal suspend fun addCapDone(
    api: SpacesApi,
    space: String,
    cap: SpaceAddableCap,
    added: Ref.BooleanRef,
): String {
    val answer = api.bring(space, cap.capId)
    // Set before returning, so the caller sees the engine's flag whether or not a guest note is
    // produced.
    added.element = answer.added
    // Empty means nothing stays closed to guests.
    return if (answer.guestsNeedPerson) "${cap.title} stays closed to guests until you open it." else ""
}
