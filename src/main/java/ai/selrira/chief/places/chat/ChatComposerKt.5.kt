package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * One dropdown row per recipient. In group mode a click only toggles membership and keeps the menu
 * open for more picks; otherwise it sets the single recipient and closes. Values starting with "@"
 * get the agent icon.
 */
@Composable
internal fun RecipientItem(thread: ChatThread, composer: ChatThread.Composer, target: ChatRecipient, onClose: () -> Unit) {
    val c = Chief.colors
    // In group mode every recipient already in the group is marked, otherwise only the chosen one.
    val selected = if (composer.groupMode) {
        // Compared by value, so another object with the same value still counts as selected.
        composer.groupRecipients.any { recipient -> recipient.value == target.value }
    } else {
        composer.recipient?.value == target.value
    }
    DropdownMenuItem(
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                ChiefText(target.label, ChiefType.ui.at(13.5f), c.text, maxLines = 1)
                // Without a detail the row shows only the label.
                target.detail?.let { detail ->
                    ChiefText(detail, ChiefType.mono.at(11f), c.textMuted, maxLines = 1)
                }
            }
        },
        onClick = {
            if (composer.groupMode) composer.toggleGroup(target) else {
                composer.chooseRecipient(target)
                // Group mode never calls onClose.
                onClose()
            }
        },
        leadingIcon = {
            ChiefIconView(
                if (target.value.startsWith("@")) ChiefIcon.AGENT else ChiefIcon.TERMINAL,
                tint = c.textSecondary,
                size = Tokens.Size.iconSmall,
            )
        },
        trailingIcon = if (selected) {
            {
                ChiefIconView(
                    ChiefIcon.CHECK,
                    tint = c.accentText,
                    size = Tokens.Size.iconSmall,
                )
            }
        } else {
            null
        },
    )
}
