package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

// The builder's confirmation dialog, built from a title, a message and an action.
@Composable
internal fun BuilderConfirmDialog(title: String, message: String, action: String, confirm: () -> Unit, cancel: () -> Unit) {
    // Title and action must be non-empty; the message may be empty.
    pre(title.isNotEmpty() && action.isNotEmpty()) { "a question and its action" }
    val colors = Chief.colors
    // Back press and a tap outside both call cancel, the same as the Cancel button, so dismissing
    // never confirms.
    Dialog(
        onDismissRequest = cancel,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        // widthIn comes before fillMaxWidth, so the panel fills the window but stops at 440dp.
        // Padding comes after background and border, so it insets the content without shrinking
        // the frame.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(Tokens.Radius.lg))
                .border(Tokens.Border.hairline, colors.line, RoundedCornerShape(Tokens.Radius.lg))
                .padding(Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(title, ChiefType.heading, colors.text)
            ChiefText(message, ChiefType.body, colors.textSecondary)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons carry weight 1f, so they split the row into equal halves with
                // Cancel on the left.
                ChiefButton(
                    onClick = cancel,
                    kind = ButtonKind.SECONDARY,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                ) { "Cancel" }
                ChiefButton(
                    onClick = confirm,
                    kind = ButtonKind.PRIMARY,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                ) { action }
            }
        }
    }
}
