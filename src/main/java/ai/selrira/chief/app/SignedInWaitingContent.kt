package ai.selrira.chief.app

import ai.selrira.chief.places.waiting.WaitingPlace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The waiting content of the signed-in tree: `WaitingPlace` fed the session's places and
 * the counts, with links routed through `handleUrl`.
 */
internal class SignedInWaitingContent(private val model: ChiefAppModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Link taps go to the model's handleUrl. The lambda is remembered keyed on the model, so
        // recomposition keeps the same instance.
        WaitingPlace(
            waiting = model.waiting,
            places = model.session.places,
            counts = model.counts,
            chatViewmodel = model.chat,
            onNavigateUrl = remember(model) { { link: String -> model.handleUrl(link) } },
        )
    }
}
