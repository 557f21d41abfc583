package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectShareReview
import ai.selrira.chief.client.places.ProjectSharingApi
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback taking the review and the share-or-decline choice; each call passes the captured state
 * plus both arguments to shareStep4.
 */
class ShareProjectStep4Lambda(
    val scope: CoroutineScope,
    val working: MutableState<Boolean>,
    val failure: MutableState<String?>,
    val outcome: MutableState<String?>,
    val close: () -> Unit,
    val api: ProjectSharingApi,
    val busy: MutableState<Boolean>,
) : Function2<ProjectShareReview, Boolean, Unit> {
    override fun invoke(review: ProjectShareReview, share: Boolean) = shareStep4(scope, working, failure, outcome, close, api, busy, review, share)
}
