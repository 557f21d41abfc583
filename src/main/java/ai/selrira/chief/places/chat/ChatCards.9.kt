package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.NotUsefulReason
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Lets the user pick one NotUsefulReason, add an optional note, and send both with the card to the
 * model.
 */
@Composable
internal fun NotUsefulChooser(
    card: Card,
    model: ChatModel,
    busy: Boolean,
    modifier: Modifier,
    onCancel: () -> Unit,
) {
    val colors = Chief.colors
    val scope = model.scope
    // Keyed on card.id, so the chosen reason and the note start empty again whenever a different
    // card is shown.
    var reason by remember(card.id) { mutableStateOf<NotUsefulReason?>(null) }
    var note by remember(card.id) { mutableStateOf("") }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Not useful", ChiefType.small, colors.textSecondary)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            NotUsefulReason.entries.forEach { r ->
                val selected = reason == r
                // Selection shows only through the button kind, so it is also exposed as the
                // selected semantic for accessibility.
                ChiefButton(
                    onClick = { reason = r },
                    kind = if (selected) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                    true,
                    enabled = !busy,
                    modifier = Modifier.semantics { this.selected = selected },
                ) { ChiefText(r.label, ChiefType.small) }
            }
        }
        ChiefField(
            value = note, onValueChange = { note = it },
            placeholder = "Anything to add? (optional)",
            modifier = Modifier.fillMaxWidth(),
            false,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // Send is enabled only once a reason is chosen and while not busy, and the reason!! in
            // its onClick relies on that.
            ChiefButton(
                onClick = { scope.launch { model.discounted(card, reason!!, note) } },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = reason != null && !busy,
            ) { ChiefText("Send", ChiefType.small) }
            // Cancel stays enabled while busy. It clears the reason and note after onCancel, so
            // reopening starts blank.
            ChiefButton(
                onClick = { onCancel(); reason = null; note = "" },
                kind = ButtonKind.QUIET,
                true,
            ) { ChiefText("Cancel", ChiefType.small) }
        }
    }
}

/** A lesson card: a quiet border beside the quoted line, the attribution beneath. */
@Composable
fun OwnKindBody(card: Card) {
    val colors = Chief.colors
    // A card without a lesson renders nothing.
    val lesson = card.lesson ?: return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // IntrinsicSize.Min makes the row as tall as the quoted text, so the 2dp border's
        // fillMaxHeight matches the text instead of filling the parent.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(
                Modifier.width(2.dp).fillMaxHeight()
                    .background(colors.lineStrong)
            )
            ChiefText(
                lesson.line, ChiefType.quote, colors.textSecondary,
                modifier = Modifier.padding(start = Tokens.Space.s3),
            )
        }
        lesson.proposedBy?.let { ChiefText(it, ChiefType.small, colors.textMuted) }
    }
}
