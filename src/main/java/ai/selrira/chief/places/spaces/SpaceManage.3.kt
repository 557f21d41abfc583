package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** Back button + identity block.
 *  The back button is an icon-only tap in the shared header. */
@Composable
fun Header(
    model: ChatModel,
    spaceId: String,
    tab: Boolean,
    onBack: () -> Unit,
) {
    val colors = Chief.colors
    val spaces = model.spaces
    val openPlace = LocalOpenPlace.current
    // This can be null while details are not loaded; then only the name shows.
    val detail = spaces.details[spaceId]
    Row(
        modifier =
            Modifier.fillMaxWidth().padding(
                start = Tokens.Space.s1,
                end = Tokens.Space.s4,
                top = Tokens.Space.s2,
                bottom = Tokens.Space.s3,
            ),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // The back control has only an icon, so it needs a content description for screen readers;
        // Tokens.Size.target sets its tap area.
        Box(
            modifier =
                Modifier.size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back to Places" },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.BACK, colors.textSecondary)
        }
        // weight(1f) gives the text the remaining width, so long single-line names are cut off
        // instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                text = spaces.name(spaceId),
                style = ChiefType.heading.at(22f),
                color = colors.text,
                modifier = Modifier.semantics { heading() },
                maxLines = 1,
            )
            if (detail != null) {
                ChiefText(
                    text = who(detail, spaces.people[spaceId]),
                    style = ChiefType.small,
                    color = colors.textSecondary,
                    maxLines = 1,
                )
            }
            // The conversation button appears only once details have loaded and show the user is
            // in the space.
            if (detail != null && detail.inSpace) {
                Box(modifier = Modifier.padding(top = Tokens.Space.s2)) {
                    // The caption also serves as the button's content description, so the spoken
                    // label always matches the visible one.
                    val caption = if (spaces.manageReturn != null) "Back to conversation" else "Open conversation"
                    // manageReturn is read before it is cleared, so the return target is used once
                    // and does not carry over to a later visit.
                    ChiefButton(
                        onClick = {
                            spaces.lastSpace = spaceId to spaces.name(spaceId)
                            spaces.manage = null
                            spaces.tool = null
                            // If management was opened from a conversation, return to that conversation.
                            when (val back = spaces.manageReturn) {
                                is SpacesModel.ManageReturn.Chat -> model.openChat(back.id)
                                // With no conversation to return to, a SUMMON system line naming
                                // the space is added before the chat place opens.
                                null -> {
                                    model.appendSystem("SUMMON: ${spaces.name(spaceId)}")
                                    openPlace(Place.CHAT)
                                }
                            }
                            spaces.manageReturn = null
                        },
                        kind = if (tab) ButtonKind.SECONDARY else ButtonKind.PRIMARY,
                        enabled = true,
                        modifier = Modifier.semantics { contentDescription = caption },
                    ) {
                        // LocalContentColor lets the icon follow the colours of the primary or
                        // secondary button style.
                        ChiefIconView(ChiefIcon.CHAT, LocalContentColor.current, Tokens.Size.iconSmall)
                        ButtonText(caption)
                    }
                }
            }
        }
    }
    // Hairline divider under the header.
    Box(modifier = Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
}
