package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.client.places.CardAction
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch


/**
 * The card overflow-menu button: the ellipsis that opens the [CardMenu] list.
 */
@Composable
fun CardMenuButton(
    card: Card,
    model: ChatModel,
    entries: List<CardMenu.Entry>,
    compact: Boolean,
    notUseful: () -> Unit,
) {
    val colors = Chief.colors
    val scope = model.scope
    // Keyed on card.id so that the open state resets when this slot shows a different card.
    val open = remember(card.id) { mutableStateOf(false) }
    // Null means the first level of the menu is showing; a list means the snooze-time level is
    // showing.
    val snoozeTimes = remember(card.id) { mutableStateOf<List<Pair<String, Instant>>?>(null) }
    Box(contentAlignment = Alignment.TopStart) {
        // When compact, the button still draws but does not open the menu. Each open resets to the
        // first level.
        Box(
            modifier =
                Modifier
                    .size(Tokens.Size.target, CARD_HEAD)
                    .clickable(
                        enabled = !compact,
                        role = Role.Button,
                        onClick = {
                            snoozeTimes.value = null
                            open.value = true
                        },
                    )
                    .semantics { contentDescription = "Card menu" },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.MORE, tint = colors.textSecondary, size = Tokens.Size.iconSmall)
        }
        // Dismissing leaves snoozeTimes as it is; the next open clears it.
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = {
                open.value = false
            },
            modifier = Modifier.background(colors.surface),
        ) {
            val times = snoozeTimes.value
            if (times != null) {
                // The second level: the snooze times. Picking one snoozes the card.
                times.forEach { (label, until) ->
                    DropdownMenuItem(
                        text = { timeLabel(label, colors) },
                        onClick = {
                            open.value = false
                            scope.launch { snoozeCard(model, card, until) }
                        },
                    )
                }
            } else {
                // The first level: the configured entries, with a divider after the done entry.
                entries.forEachIndexed { index, item ->
                    if (index > 0 && entries[index - 1] == CardMenu.Entry.DONE) {
                        // The divider goes before the entry that follows DONE, so a DONE that
                        // comes last gets none.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s1).height(Tokens.Border.hairline).background(colors.line),
                        )
                    }
                    // Every entry but SNOOZE closes the menu before its work starts.
                    when (item) {
                        CardMenu.Entry.DONE ->
                            DropdownMenuItem(
                                text = { doneLabel(colors) },
                                onClick = {
                                    open.value = false
                                    scope.launch { markDone(model, card) }
                                },
                            )
                        // This runs the callback directly rather than launching it in the model's
                        // scope.
                        CardMenu.Entry.NOT_USEFUL ->
                            DropdownMenuItem(
                                text = { notUsefulLabel(colors) },
                                onClick = {
                                    open.value = false
                                    notUseful()
                                },
                            )
                        // SNOOZE keeps the menu open and switches it to the second level. The
                        // choices are computed when the entry is clicked, using the current
                        // instant and the system zone, so they match the moment of picking.
                        CardMenu.Entry.SNOOZE ->
                            DropdownMenuItem(
                                text = { snoozeLabel(colors) },
                                onClick = { snoozeTimes.value = CardSnooze.choices(Instant.now(), ZoneId.systemDefault()) },
                                trailingIcon = { snoozeTrailingIcon(colors) },
                            )
                        CardMenu.Entry.DISMISS ->
                            DropdownMenuItem(
                                text = { dismissLabel(colors) },
                                onClick = {
                                    open.value = false
                                    scope.launch { reportCard(card, model) }
                                },
                            )
                    }
                }
            }
        }
    }
}

// The overflow menu's item labels, in the palette's text colour; literal words, the same in every
// locale. Dismiss is never flagged as destructive.
@Composable
private fun timeLabel(words: String, colors: Palette) = ChiefText(words, ChiefType.ui, colors.text)

@Composable
private fun doneLabel(colors: Palette) = ChiefText("Done", ChiefType.ui, colors.text)

@Composable
private fun notUsefulLabel(colors: Palette) = ChiefText("Not useful", ChiefType.ui, colors.text)

@Composable
private fun snoozeLabel(colors: Palette) = ChiefText("Snooze", ChiefType.ui, colors.text)

@Composable
private fun dismissLabel(colors: Palette) = ChiefText("Dismiss", ChiefType.ui, colors.text)

// Muted and small, so it reads quieter than the labels.
@Composable
private fun snoozeTrailingIcon(colors: Palette) = ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)

private suspend fun snoozeCard(model: ChatModel, card: Card, until: Instant) = model.snooze(card, until)


// Goes through CardAnswers.dismiss, unlike the other actions, which call the chat model directly.
private suspend fun reportCard(card: Card, model: ChatModel) = CardAnswers.dismiss(card, model)
