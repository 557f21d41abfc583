/*
 * Draws one sidebar conversation row, with an icon slot, the name, a new-message count and a
 * dropdown menu, all inside one Box. A tap opens the conversation through the chat model. A long
 * press, or the callback handed to sidebarActions, sets the menu and groups flags that the menu
 * reads. Both flags are MutableState values supplied from outside, so the caller sees every change
 * made here. The spoken description, selection state and custom actions sit on the clickable row,
 * not on its children.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.NewWord
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/**
 * menu controls whether SidebarRowMenu is expanded, and groups is passed to it unchanged. waiting
 * and unread are used only in the spoken description, while draft also feeds RowName.
 */
private class EntryRowContent(
    private val current: Boolean,
    private val colors: Palette,
    private val groups: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val chat: ChatModel,
    private val row: ConversationRow,
    private val name: String,
    private val waiting: Int,
    private val unread: Boolean,
    private val side: SidebarRow,
    private val draft: Boolean,
    private val pinned: Boolean,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun invoke() {
        // The outer Box holds both the row and its menu, and heightIn keeps the TOUCH minimum
        // height even when the content is shorter.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.s3)
                    .heightIn(min = TOUCH)
                    .then(
                        // The current conversation gets a subtle rounded fill.
                        if (current) Modifier.background(colors.subtle, RoundedCornerShape(Radius.md)) else Modifier,
                    ),
        ) {
            // A long press clears groups before it opens the menu, so the result is always groups
            // false and menu true, whatever state was left from before.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = TOUCH)
                        .combinedClickable(
                            role = Role.Button,
                            onLongClickLabel = "Conversation actions",
                            onLongClick = { groups.value = false; menu.value = true },
                            onClick = { chat.open(row.id) },
                        ).semantics {
                            // The unread flag and the row.unread count are passed separately, so
                            // the description can report both whether the row is unread and how
                            // many messages are new.
                            contentDescription =
                                rowWords(
                                    name,
                                    waiting = waiting,
                                    unread = unread,
                                    unreadCount = row.unread,
                                    muted = side.muted,
                                    draft = draft,
                                )
                            // The selected state follows current, the same flag that draws the
                            // background fill.
                            selected = current
                            customActions =
                                sidebarActions(chat, side) {
                                    groups.value = true
                                    menu.value = true
                                }
                        }.padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 22dp slot keeps the names aligned whether the 18dp mark or the glyph is
                // shown.
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    // Pinned conversations show the Halo mark instead of the chat glyph.
                    if (pinned) HaloMark(size = 18.dp) else RowGlyph(ChiefIcon.CHAT)
                }
                // weight(1f) gives the name all the remaining width, which pushes NewWord to the
                // end of the row.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    RowName(
                        name,
                        showsNews = side.showsNews,
                        pinned = pinned,
                        muted = side.muted,
                        draft = draft,
                    )
                }
                // When showsNews is false the count is forced to 0. For example, row.unread 5 with
                // news hidden becomes NewWord(0, false).
                NewWord(if (side.showsNews) row.unread else 0, side.showsNews)
            }
            // Dismissing the menu clears only menu. groups keeps its value until the next long
            // press or custom action sets it again.
            SidebarRowMenu(
                chat = chat,
                side = side,
                expanded = menu.value,
                groups = groups.value,
                onDismiss = { menu.value = false },
            )
        }
    }

}
