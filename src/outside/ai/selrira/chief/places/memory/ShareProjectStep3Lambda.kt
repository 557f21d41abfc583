package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectShareSpace
import ai.selrira.chief.client.places.ProjectSharingApi
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the state step three needs into one callable object; each call passes every field to
 * shareStep3 unchanged.
 */
class ShareProjectStep3Lambda(
    val scope: CoroutineScope,
    val working: MutableState<Boolean>,
    val failure: MutableState<String?>,
    val pick: (ProjectShareSpace) -> Unit,
    val api: ProjectSharingApi,
    val text: String,
    val otherText: String,
    val outcome: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() = shareStep3(scope, working, failure, pick, api, text, otherText, outcome)
}
