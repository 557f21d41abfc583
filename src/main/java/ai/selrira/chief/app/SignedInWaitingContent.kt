package ai.selrira.chief.app

import ai.selrira.chief.places.waiting.WaitingPlace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The waiting content of the signed-in tree: `WaitingPlace` fed the session's places and
 * the counts, with links routed through `handleUrl`.
 */
@Composable
internal fun SignedInWaitingContent(model: ChiefAppModel) {
    // Link taps go to the model's handleUrl. The lambda is remembered keyed on the model, so
    // recomposition keeps the same instance.
    WaitingPlace(
        model = model.waiting,
        api = model.session.places,
        counts = model.counts,
        chat = model.chat,
        openLink = remember(model) { { link: String -> model.handleUrl(link) } },
    )
}
