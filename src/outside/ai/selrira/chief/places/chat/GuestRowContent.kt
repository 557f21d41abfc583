/*
 * Draws one sidebar row for a directory guest: an avatar-and-name line that opens the guest's
 * space on tap, an optional row menu, and, when an archive issue exists, a second line with Retry
 * and Open buttons. The class keeps all inputs as constructor values and rebuilds the UI each time
 * invoke() is composed. The three MutableState flags belong to the caller: the row sets menuState
 * to true or false, sets confirmingEndState to true, and only reads endingAccessState. The
 * companion helpers hold the click and semantics logic so the composable lambdas stay short. While
 * pending is true, the long press, the custom actions, the menu and the issue line are all left
 * out.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.NewWord
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/**
 * Every value is fixed at construction, so a change in any input needs a new instance for the row
 * to reflect it.
 */
private class GuestRowContent(
    private val current: Boolean,
    private val colors: Palette,
    private val pending: Boolean,
    private val issue: SidebarQueue.GuestArchiveIssue?,
    private val menuState: MutableState<Boolean>,
    private val chat: ChatModel,
    private val guest: DirectoryGuest,
    private val unread: Boolean,
    private val side: SidebarRow,
    private val confirmingEndState: MutableState<Boolean>,
    private val capTitle: String?,
    private val endingAccessState: MutableState<Boolean>,
    private val key: String,
    private val ask: ChatModel.GuestArchiveRequest?,
    private val browser: UriHandler,
) {
    private companion object {
        /**
         * The flag is read back as the menu's open value in invoke(), so setting it here is what
         * shows SidebarRowMenu.
         */
        private fun openMenu(state: MutableState<Boolean>) {
            state.value = true
        }

        private fun openSpace(chat: ChatModel, guest: DirectoryGuest) {
            chat.openSpace(guest.spaceId)
        }

        // Spoken description, selection state and row actions for accessibility services.
        private fun describeGuest(
            guest: DirectoryGuest,
            current: Boolean,
            pending: Boolean,
            unread: Boolean,
            chat: ChatModel,
            side: SidebarRow,
            s: SemanticsPropertyReceiver,
        ) {
            // The base phrase depends only on guest.live; for example, a guest named Sam whose
            // access has ended gives "Sam, guest, Access ended", and pending then appends ",
            // Archiving…".
            val words = if (guest.live) "${guest.name}, guest" else "${guest.name}, guest, Access ended"
            // bold comes from the row's own unread flag, while unread passes guest.unread; these
            // are separate inputs and can differ.
            s.contentDescription = rowWords(
                if (pending) "$words, Archiving…" else words,
                waiting = guest.waiting,
                bold = unread,
                unread = guest.unread,
            )
            s.selected = current
            // Custom actions are only attached when not pending, so while pending accessibility
            // services get no row actions, matching the missing long press.
            if (!pending) s.customActions = sidebarActions(chat, side, ::noop)
        }

        private fun noop() = Unit

        /**
         * This sets confirmingEndState, not endingAccessState, so choosing the menu item asks for
         * confirmation instead of ending access directly.
         */
        private fun endAccess(state: MutableState<Boolean>) {
            state.value = true
        }

        private fun cancelMenu(state: MutableState<Boolean>) {
            state.value = false
        }

        /**
         * Retries go through the layout queue by the row key, not the guest, so key must match the
         * entry the queue holds for this guest.
         */
        private fun retryArchive(chat: ChatModel, key: String) {
            chat.layoutQueue.retryGuestArchive(key)
        }

        private fun archiveAction(
            ask: ChatModel.GuestArchiveRequest?,
            chat: ChatModel,
            browser: UriHandler,
            guest: DirectoryGuest,
        ) {
            // The null branch falls back to opening the guest's space, which is why the button
            // reads "Open chat" when there is no request.
            when (ask) {
                is ChatModel.GuestArchiveRequest.Card -> chat.openCardLink(ask.id)
                is ChatModel.GuestArchiveRequest.Place -> chat.openWaiting(ask.place)
                is ChatModel.GuestArchiveRequest.Page -> {
                    // UriHandler.openUri throws IllegalArgumentException when nothing can open the
                    // address; catching it turns that case into a notice instead of a crash.
                    try {
                        browser.openUri(ask.address)
                    } catch (e: IllegalArgumentException) {
                        chat.setNotice("This phone has no browser to open that page.")
                    }
                }
                null -> chat.openSpace(guest.spaceId)
            }
        }
    }

    /**
     * Outer column stacks the main row and, when needed, the issue line under it.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.s3)
                    .heightIn(min = TOUCH)
                    .then(
                        if (current) {
                            Modifier.background(colors.subtle, RoundedCornerShape(Radius.md))
                        } else {
                            Modifier
                        }
                    ),
            ) {
                // The lambda captures its values at creation, so each one describeGuest reads is
                // listed as a key; leaving one out would keep an outdated description after that
                // value changed.
                val desc = remember(guest, pending, unread, current, chat, side) {
                    { s: SemanticsPropertyReceiver ->
                        describeGuest(
                            guest,
                            current,
                            pending,
                            unread,
                            chat,
                            side,
                            s
                        )
                    }
                }
                // Long press opens the row menu, which is unavailable while archiving.
                val longPress: (() -> Unit)? = if (pending) null else ({ openMenu(menuState) })
                // Tapping always opens the guest's space, even while pending; only the long press
                // is disabled then.
                val onClick = { openSpace(chat, guest) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = TOUCH)
                        .combinedClickable(
                            role = Role.Button,
                            label = "Conversation actions",
                            onLongClick = longPress,
                            onClick = onClick,
                        )
                        .semantics(properties = desc)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(22.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        PersonAvatar(
                            name = guest.name,
                            src = null,
                            size = 22.dp,
                        )
                    }
                    // Name and subtitle both use weight with fill = false, so short texts keep
                    // their natural width and long ones share the space and cut to one line.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ChiefText(
                            words = guest.name,
                            font = (if (unread) ChiefType.uiStrong else ChiefType.ui).at(14f),
                            color = colors.text,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                        )
                        ChiefText(
                            words = if (pending) "Archiving…" else if (guest.live) capTitle ?: "guest" else "access ended",
                            font = ChiefType.small.at(13f),
                            color = colors.textMuted,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                        )
                    }
                    NewWord(
                        unread = guest.unread,
                        on = unread,
                    )
                }
                if (!pending) {
                    // Reading the state value here makes the row recompose when the menu flag
                    // changes.
                    val menuOpen = menuState.value
                    SidebarRowMenu(
                        chat = chat,
                        row = side,
                        open = menuOpen,
                        onEndAccess = if (guest.live && !endingAccessState.value) {
                            {
                                endAccess(confirmingEndState)
                                Unit
                            }
                        } else {
                            null
                        },
                        onClose = {
                            cancelMenu(menuState)
                            Unit
                        },
                    )
                }
            }
            // The issue line is hidden while pending, even if an issue is set.
            if (!pending && issue != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 44.dp, end = Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChiefText(
                        words = issue.words,
                        font = ChiefType.small,
                        color = colors.textSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    // retry and needsYou are checked separately, so an issue can show either
                    // button, both, or neither.
                    if (issue.retry) {
                        val retry = {
                            retryArchive(chat, key)
                            Unit
                        }
                        ChiefButton(
                            onClick = retry,
                            kind = ButtonKind.QUIET,
                            wide = true,
                        ) {
                            ChiefText(words = "Retry", font = ChiefType.small)
                        }
                    }
                    if (issue.needsYou) {
                        val needsYou = {
                            archiveAction(ask, chat, browser, guest)
                            Unit
                        }
                        ChiefButton(
                            onClick = needsYou,
                            kind = ButtonKind.QUIET,
                            wide = true,
                        ) {
                            ChiefText(
                                words = if (ask == null) "Open chat" else "Open",
                                font = ChiefType.small,
                            )
                        }
                    }
                }
            }
        }
    }
}
