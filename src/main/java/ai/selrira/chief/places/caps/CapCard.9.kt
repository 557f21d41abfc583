package ai.selrira.chief.places.caps

import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Asks before one of three destructive cap actions. While acting is true, every way out of the
 * dialog and both buttons are blocked.
 */
@Composable
fun CapsConfirmDialog(
    confirmation: CapsModel.Confirmation,
    acting: Boolean,
    confirm: () -> Unit,
    cancel: () -> Unit,
) {
    val colors = Chief.colors
    // There is no else branch, so each Confirmation kind needs its own title, message and button
    // label here. An address without a title is shown by its name.
    val (title, message, action) = when (confirmation) {
        is CapsModel.Confirmation.Revoke -> Triple(
            "Revoke “${confirmation.item.title}”?",
            "Whoever holds it loses it on their next request, and caps that call it end too. To share it again, ask Chief for a new cap.",
            "Revoke",
        )
        is CapsModel.Confirmation.Unpublish -> Triple(
            "Unpublish ${confirmation.address.title ?: confirmation.address.name}?",
            "${confirmation.address.address} stops answering at once. The cap itself keeps working for whoever holds its link.",
            "Unpublish",
        )
        is CapsModel.Confirmation.RemoveHeld -> Triple(
            "Stop keeping “${confirmation.item.title}”?",
            "Chief forgets its link, and your agents can no longer use it. The cap stays its maker's; ask them for it again if you need it.",
            "Stop keeping",
        )
    }
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    // The dialog can't be dismissed while the action is running.
    Dialog(
        onDismissRequest = { if (!acting) cancel() },
        properties = DialogProperties(
            dismissOnBackPress = !acting,
            dismissOnClickOutside = !acting,
        ),
    ) {
        // widthIn comes before fillMaxWidth, so the card fills narrow screens but stops at 440dp.
        // Background comes before padding, so the surface covers the inset.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .background(colors.surface, shape)
                .border(Tokens.Border.hairline, colors.line, shape)
                .padding(Tokens.Space.S6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S4),
        ) {
            ChiefText(title, ChiefType.heading, colors.text)
            ChiefText(message, ChiefType.body, colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3)) {
                // Disabled while acting, matching the blocked back press and outside click.
                ChiefButton(
                    onClick = cancel,
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                    enabled = !acting,
                    modifier = Modifier.weight(1f),
                ) { ChiefText("Cancel", ChiefType.body, Chief.colors.text) }
                // Disabled while acting, so a second tap can't run the action twice. The dimmed
                // label shows the action is running.
                ChiefButton(
                    onClick = confirm,
                    kind = ButtonKind.DANGER,
                    fullWidth = true,
                    enabled = !acting,
                    modifier = Modifier.weight(1f),
                ) { ChiefText(action, ChiefType.body, if (acting) colors.textSecondary else colors.text) }
            }
        }
    }
}

/**
 * True only for OK. Every other tone gives false.
 */
fun PillTone.isOk(): Boolean = this == PillTone.OK
