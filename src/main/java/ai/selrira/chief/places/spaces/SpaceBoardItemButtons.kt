/*
 * Shows the action buttons for one board item in a flow row. Which buttons appear depends on the
 * item's state string, the personal flag, the shown detail's card and the finishing and giving
 * flags. Each click handler is remembered against the values it captures and forwards to a private
 * action. That action either calls a spaceBoardSection helper with the shared states or flips the
 * finishing and giving flags. Finish and Give each set their own flag and clear the other, and
 * Give moves to the web instead when the space has no eligible people.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton

import androidx.compose.foundation.layout.FlowRowScope
import ai.selrira.chief.theme.ButtonText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

import kotlinx.coroutines.CoroutineScope

/**
 * An open item shows both take buttons when personal is false and only Let Chief take it when
 * personal is true; a done item shows none of the buttons.
 */
@Composable
internal fun FlowRowScope.SpaceBoardItemButtons(item: BoardItem, personal: Boolean, acting: MutableState<Boolean>, board: MutableState<SpaceBoardPage?>, opened: MutableState<BoardItemDetail?>, scope: CoroutineScope, notice: MutableState<String?>, chat: ChatModel, space: String, failure: MutableState<String?>, finishing: MutableState<Boolean>, giving: MutableState<Boolean>, shown: BoardItemDetail, uri: UriHandler) {
    if (item.state == "open" && !personal) {
        // The keys list every captured value, so a recomposition with a different item or space
        // rebuilds the handler instead of acting on the old one.
        val onTake = remember(acting, board, opened, scope, notice, chat, space, failure, finishing, giving, item) {
            { takeAction(item, space, opened, finishing, giving, scope, acting, board, chat, notice, failure) }
        }
        ChiefButton(onTake, ButtonKind.SECONDARY, true, false, !acting.value) {
            ButtonText("Take it")
        }
    }
    if (item.state == "open") {
        val onChiefTake = remember(acting, board, opened, scope, notice, chat, space, failure, finishing, giving, item) {
            { chiefTakeAction(item, space, opened, finishing, giving, scope, acting, board, chat, notice, failure) }
        }
        ChiefButton(onChiefTake, ButtonKind.SECONDARY, true, false, !acting.value) {
            ButtonText("Let Chief take it")
        }
    }
    // Putting an item back is offered only when it needs a person and the detail being shown has
    // no card.
    if (item.state == "needs_person" && shown.card == null) {
        val onOpen = remember(acting, board, opened, scope, notice, chat, space, failure, item) {
            { openAction(item, space, scope, acting, board, opened, chat, notice, failure) }
        }
        ChiefButton(onOpen, ButtonKind.SECONDARY, true, false, !acting.value) {
            ButtonText("Put back on the board")
        }
    }
    if (item.state != "done" && !finishing.value) {
        // Keyed only on the two flags, because finishAction reads and writes nothing else.
        val onFinish = remember(finishing, giving) {
            { finishAction(finishing, giving) }
        }
        ChiefButton(onFinish, ButtonKind.SECONDARY, true) {
            ButtonText("Finish")
        }
    }
    // Hidden once giving is set, and whenever personal is true.
    if (item.state != "done" && !giving.value && !personal) {
        val onGive = remember(chat, space, scope, uri, failure, item, giving, finishing) {
            { giveAction(chat, space, item, scope, uri, failure, giving, finishing) }
        }
        ChiefButton(onGive, ButtonKind.SECONDARY, true) {
            ButtonText("Give to someone")
        }
    }
}

private fun takeAction(item: BoardItem, space: String, opened: MutableState<BoardItemDetail?>, finishing: MutableState<Boolean>, giving: MutableState<Boolean>, scope: CoroutineScope, acting: MutableState<Boolean>, board: MutableState<SpaceBoardPage?>, chat: ChatModel, notice: MutableState<String?>, failure: MutableState<String?>) {
    spaceBoardSectionTake(space, opened, finishing, giving, scope, acting, board, chat, notice, failure, item)
}

private fun chiefTakeAction(item: BoardItem, space: String, opened: MutableState<BoardItemDetail?>, finishing: MutableState<Boolean>, giving: MutableState<Boolean>, scope: CoroutineScope, acting: MutableState<Boolean>, board: MutableState<SpaceBoardPage?>, chat: ChatModel, notice: MutableState<String?>, failure: MutableState<String?>) {
    spaceBoardSectionChiefTake(space, opened, finishing, giving, scope, acting, board, chat, notice, failure, item)
}

private fun openAction(item: BoardItem, space: String, scope: CoroutineScope, acting: MutableState<Boolean>, board: MutableState<SpaceBoardPage?>, opened: MutableState<BoardItemDetail?>, chat: ChatModel, notice: MutableState<String?>, failure: MutableState<String?>) {
    // Passes the item id and the target state "open" to the optimistic helper, with releasing the
    // item as the request it runs; the block yields no string.
    spaceBoardSectionActOptimistic(scope, acting, board, opened, chat, space, notice, failure, item.id, "open") {
        release(space, item.id)
        null
    }
}

private fun finishAction(finishing: MutableState<Boolean>, giving: MutableState<Boolean>) {
    // Clearing giving here, just as giveAction clears finishing, keeps at most one of the two
    // flags set; finishing being true also hides the Finish button.
    finishing.value = true
    giving.value = false
}

private fun giveAction(chat: ChatModel, space: String, item: BoardItem, scope: CoroutineScope, uri: UriHandler, failure: MutableState<String?>, giving: MutableState<Boolean>, finishing: MutableState<Boolean>) {
    val detail: SpaceDetail? = chat.spaces.details.get(space)
    // Only non-guest members with an email count; a space with no loaded detail yields an empty
    // list and so takes the web path below.
    val people = (detail?.members ?: emptyList()).filter { member: SpaceMember -> !member.guest && member.email != null }
    // With nobody in the space to hand it to, giving continues on the web.
    if (people.isEmpty()) {
        spaceBoardSectionGiveOnWeb(scope, uri, chat, space, failure, item)
    } else {
        // Otherwise the in-app giving flow starts, and finishing is cleared so only one of the two
        // flows is on.
        giving.value = true
        finishing.value = false
    }
}
