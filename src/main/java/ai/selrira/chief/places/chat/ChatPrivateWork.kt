/*
 * Shows a private work thread to its owner in a full-height bottom sheet over the chat it came
 * from. The sheet reads chat.workPresentation and chat.me. System back, sheet dismissal, the back
 * button and the close icon all call chat.closePrivateWork(). When the sheet opens it hides the
 * soft keyboard and loads the thread. While the sheet stays in composition, the origin's
 * coveredByPrivateWork flag is held true. ChatPrivateWork holds the thread, its origin, the
 * origin's title and the owner id.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

internal class ChatPrivateWork(
    val thread: ChatThread,
    val origin: ChatThread,
    val originTitle: String,
    val ownerId: String,
)

/// Sheet with the private work thread; only shown to the owner of that work.
@Composable
fun ChatPrivateWorkSheet(chat: ChatModel) {
    /**
     * Nothing is composed when no work is presented or the current user does not own it, so none
     * of the effects below run for anyone else.
     */
    val work = chat.workPresentation ?: return
    if (chat.me != work.ownerId) return
    val colors = Chief.colors
    val controller = LocalSoftwareKeyboardController.current
    BackHandler { chat.closePrivateWork() }
    /**
     * Keyed on the thread id, so opening a different work thread hides the keyboard and loads that
     * thread again, while recomposing with the same id does neither.
     */
    LaunchedEffect(work.thread.id) {
    controller?.hide()
    work.thread.load()
}
    // The originating chat is marked as covered while this sheet is shown.
    DisposableEffect(work.thread) {
    work.origin.coveredByPrivateWork = true
    // The reset on dispose swallows only throwables that Boundary.contains accepts and rethrows
    // any other.
    onDispose {
        try {
            work.origin.coveredByPrivateWork = false
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
    }
}
    /**
     * With skipPartiallyExpanded the sheet opens straight to full height, with no half-open stop.
     */
    ModalBottomSheet(
    onDismissRequest = { chat.closePrivateWork() },
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = colors.bg,
) {
    // imePadding keeps the thread view above the keyboard when a reply is being typed.
    Column(Modifier.fillMaxSize().background(colors.bg).imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefButton(kind = ButtonKind.QUIET, compact = true, onClick = { chat.closePrivateWork() }) { ButtonText("Back to ${work.originTitle}") }
            Spacer(Modifier.weight(1f))
            ChiefButton(
                kind = ButtonKind.QUIET,
                compact = true,
                onClick = { chat.closePrivateWork() },
            ) { ChiefIconView(ChiefIcon.X, Chief.colors.textSecondary, Tokens.Size.iconSmall) }
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4).padding(bottom = Tokens.Space.s3),
        ) {
            ChiefText("Progress and chat", style = ChiefType.heading, color = colors.text)
            ChiefText("About your chat with ${work.originTitle}", style = ChiefType.small, color = colors.text)
            ChiefText("Only you and your agents can see this", style = ChiefType.small, color = colors.textSecondary)
        }
        ChatThreadView(chat, work.thread)
    }
}
}
