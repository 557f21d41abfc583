package ai.selrira.chief.app

import ai.selrira.chief.places.collaboration.WorkBoardPlace
import ai.selrira.chief.shell.BoardScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The work-board content of the signed-in tree: the work-board place over the session's
 * places, the selected scope, view and item, with the board's navigation lambdas wired to
 * the model.
 */
internal class SignedInWorkBoardContent(
    private val model: ChiefAppModel,
    private val working: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Scope, view and item are read from the model on each recomposition. Every callback is
        // remembered keyed on the model, so each is rebuilt only when the model instance changes.
        // The working label is passed straight through. The board changes model state only through
        // these callbacks.
        WorkBoardPlace(
            places = model.session.places,
            workingLabel = working,
            chatViewmodel = model.chat,
            scope = model.boardScope,
            // A new scope also drops the selected item.
            onScopeChange = remember(model) { { next: BoardScope -> model.boardScope = next; model.boardItem = null } },
            view = model.boardView,
            onClearView = remember(model) { { model.boardView = null } },
            onOpenSpaceChat = remember(model) { { slug: String -> model.openSpaceChat(slug) } },
            onOpenChiefChat = remember(model) { { model.openChiefChat() } },
            onOpenChat = remember(model) { { id: String -> model.openChat(id) } },
            onOpenSpace = remember(model) { { space: String -> model.openSpace(space) } },
            onOpenChatForSpace = remember(model) { { space: String -> model.openSpaceChatFromBoard(space) } },
            item = model.boardItem,
        )
    }
}
