package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessPerson
import ai.selrira.chief.client.places.TreatmentCap
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend action that switches one treatment cap on or off for a person through the model, then
 * offers a sharing tip on the people place built from first and the cap's label.
 */
internal class PersonPageSetCap(
    private val model: AccessModel,
    private val api: ChiefApi,
    private val person: AccessPerson,
    private val cap: TreatmentCap,
    private val on: Boolean,
    private val tips: ManageTips,
    private val first: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The tip appears only when setCap returns true and on is true; for example, a successful
        // call that turns a cap off shows nothing.
        if (model.setCap(api, person, cap, on) && on) {
            tips.offer(Place.PEOPLE, ManageWords.sharePhrase(first, cap.label))
        }
    }
}
