/*
 * Renders a quiet button that unarchives one channel by launching spaces.archive with the ref's
 * space, the conversation's id and false on the given scope, so the click returns at once.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The way back from an archived channel: unarchives it. */
class SpaceSheetRestoreButton(
    private val scope: CoroutineScope,
    private val spaces: SpacesModel,
    private val ref: SpaceDiscussionRef,
    private val conversation: SpaceConversation,
) {
    @Composable
    operator fun invoke() {
        // The button is off whenever spaces.acting is true, and stays at least 48dp tall.
        ChiefButton(
            onClick = {
                scope.launch { spaces.archive(ref.space, conversation.id, false) }
            },
            kind = ButtonKind.QUIET,
            true,
            enabled = !spaces.acting,
            modifier = Modifier.heightIn(min = 48.dp).semantics {
                // Names the channel for screen readers, e.g. "Restore # general", rather than only
                // the bare visible label.
                contentDescription = "Restore # ${conversation.title}"
            },
            content = { ChiefText(text = "Restore") },
        )
    }
}
