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
@Composable
internal fun SignedInWorkBoardContent(
    model: ChiefAppModel,
    working: String,
) {
    // Scope, view and item are read from the model on each recomposition. Every callback is
    // remembered keyed on the model, so each is rebuilt only when the model instance changes.
    // The working label is passed straight through. The board changes model state only through
    // these callbacks.
    WorkBoardPlace(
        api = model.session.places,
        accountKey = working,
        chat = model.chat,
        scope = model.boardScope,
        // A new scope also drops the selected item.
        choose = remember(model) { { next: BoardScope -> model.boardScope = next; model.boardItem = null } },
        linkedView = model.boardView,
        viewShown = remember(model) { { model.boardView = null } },
        openSpace = remember(model) { { slug: String -> model.openSpaceChat(slug) } },
        chatWithChief = remember(model) { { model.openChiefChat() } },
        openRun = remember(model) { { id: String -> model.openChat(id) } },
        openSpaceSettings = remember(model) { { space: String -> model.openSpace(space) } },
        openDiscussion = remember(model) { { space: String -> model.openSpaceChatFromBoard(space) } },
        opening = model.boardItem,
    )
}
