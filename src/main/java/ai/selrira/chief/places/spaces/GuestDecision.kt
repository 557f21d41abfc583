package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.client.places.SpacesApi

/** The outcome line an admit or reject leaves on the admissions row. */
internal class GuestDecision(
    private val api: SpacesApi,
    private val guest: SpaceGuest,
    private val space: String,
    private val admit: Boolean,
) {
    suspend operator fun invoke(): String {
        api.decideShare(guest.introductionId, space, admit)
        return if (admit) "${guest.name} is in." else "${guest.name} isn't let in."
    }
}
