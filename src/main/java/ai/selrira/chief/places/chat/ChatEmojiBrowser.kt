/*
 * Shows a dialog that lets the user pick an emoji reaction for a chat message, plus a read-only
 * viewer for a recorded JSON value. Small top-level helpers hold click, value-change and semantics
 * logic for reaction cells, reaction chips, who-reacted tabs and disclosures. ChatEmojiBrowser
 * keeps a search query in remembered state. A non-blank query shows ChatEmojiCatalog.matching
 * results; otherwise it shows every catalog group under its own header. Each cell goes through
 * EmojiChoiceItem to ReactionCell, whose click handler is built from the dismiss and react
 * callbacks.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LazyVerticalGrid
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.selection.SelectionContainer
import kotlinx.serialization.json.JsonElement

/**
 * Replaces the whole TextFieldValue, so text, selection and composition change together.
 */
fun quoteSelectionValueChange(state: MutableState<TextFieldValue>, it: androidx.compose.ui.text.input.TextFieldValue) {
    state.value = it
}

fun quoteSelectionSubmit(function: (kotlin.String) -> Unit, s: kotlin.String) {
    function(s)
}

fun reactionCellLabel(): String {
    return "a named reaction choice"
}

fun reactionCellHint(): String {
    return "a reaction choice is a tap target"
}

fun reactionCellClick(function: () -> Unit, ) {
    function()
}

/**
 * stateDescription is only written when z is true; an unselected cell gets just its content
 * description.
 */
fun reactionCellSemantics(s: kotlin.String, z: kotlin.Boolean, it: SemanticsPropertyReceiver) {
    it.contentDescription = s
    if (z) {
        it.stateDescription = "Selected"
    }
}

@Composable
fun ChatEmojiBrowser(
    actions: ChatMessageActions,
    dismiss: () -> Unit,
) {
    // With no react callback nothing is composed at all, not even the Dialog, so dismiss is never
    // reached from here.
    val react = actions.react ?: return
    val colors = Chief.colors
    // Because the query is remembered, it lasts across recompositions but starts empty again each
    // time the browser enters composition.
    val query = remember { mutableStateOf("") }
    Dialog(onDismissRequest = dismiss) {
        Column(
            modifier = Modifier
                .width(320.dp)
                .background(colors.surface, RoundedCornerShape(Tokens.Radius.lg))
                .border(Tokens.Border.hairline, colors.lineStrong, RoundedCornerShape(Tokens.Radius.lg))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            // The query is capped at 100 characters.
            ChiefField(
                value = query.value,
                onValueChange = { query.value = it.take(100) },
                placeholder = "Search emojis",
                modifier = Modifier.fillMaxWidth(),
            )
            // isNotBlank treats a whitespace-only query such as "  " as browsing, so the full
            // grouped catalog is shown instead of search results.
            val searching = query.value.isNotBlank()
            val results = if (searching) ChatEmojiCatalog.matching(query.value) else emptyList()
            // The empty-result message is shown only while searching; browsing always draws the
            // grid.
            if (searching && results.isEmpty()) {
                ChiefText("No emojis found", ChiefType.small, colors.textSecondary)
            } else {
                // The dialog column is 320dp wide with 12dp padding on each side, leaving 296dp.
                // Adaptive(44dp) with 2dp spacing then fits (296+2)/(44+2) = 6 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(44.dp),
                    modifier = Modifier.height(240.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    if (searching) {
                        // Each item is keyed by its emoji string, so a cell keeps its identity
                        // while the result list changes under a new query.
                        items(results.size, key = { results[it].emoji }) { index ->
                            EmojiChoiceItem(results, index, actions, dismiss, react)
                        }
                    } else {
                        // Browsing: each group gets a full-width header row
                        // followed by its emojis.
                        for (group in ChatEmojiCatalog.groups) {
                            // maxLineSpan makes the header fill a whole row, however many columns
                            // fit.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                EmojiGroupHeader(group, colors)
                            }
                            // The group's list is captured here so that the key lambda and the
                            // cells index the same list.
                            val emojis = group.emojis
                            items(emojis.size, key = { emojis[it].emoji }) { index ->
                                EmojiChoiceItem(emojis, index, actions, dismiss, react)
                            }
                        }
                    }
                }
            }
        }
    }
}

fun reactionChipsHint(): String {
    return "chips only where somebody reacted"
}

/**
 * Stores the chip's emoji in sheets.reactions.
 */
fun reactionChipOpenWho(
    sheets: ChatMessageSheets,
    group: ChatReactionGroup,
) {
    sheets.reactions = group.emoji
}

fun reactionChipClick(function: (kotlin.String) -> Unit, group: ChatReactionGroup) {
    return function(group.emoji)
}

fun reactionChipNoop() {
}

/**
 * selected is written for both true and false, unlike reactionCellSemantics, which only marks the
 * true case.
 */
fun reactionChipSemantics(s: kotlin.String, z: kotlin.Boolean, it: SemanticsPropertyReceiver) {
    it.contentDescription = s
    it.selected = z
}

fun whoReactedHint(): String {
    return "somebody reacted"
}

fun whoTabClick(function: () -> Unit) {
    function()
}

fun whoTabSemantics(z: kotlin.Boolean, it: SemanticsPropertyReceiver) {
    it.selected = z
}

fun whoRowSemantics(it: SemanticsPropertyReceiver) {
}

fun disclosureLabel(): String {
    return "a disclosure is named"
}

fun disclosureHint(): String {
    return "a disclosure kept by a name"
}

/**
 * Returns a new state on every call; nothing here remembers it across recompositions.
 */
fun disclosureState(z: kotlin.Boolean): MutableState<Boolean> {
    return mutableStateOf(z)
}

fun disclosureToggle(state: MutableState<Boolean>) {
    state.value = !state.value
}

fun disclosureSemantics(s: kotlin.String, state: MutableState<Boolean>, it: SemanticsPropertyReceiver) {
    it.contentDescription = s
    // The description is read from state.value each time, so it follows every disclosureToggle
    // flip.
    it.stateDescription = if (state.value) "Expanded" else "Collapsed"
}

/** A single cell of the emoji browser: the shared [ReactionCell]; a tap reacts and closes. */
@Composable
private fun EmojiChoiceItem(items: List<ChatEmojiChoice>, index: Int, actions: ChatMessageActions, dismiss: () -> Unit, react: (String) -> Unit) {
    // index always comes from items(size) over this same list, so it stays in range.
    val choice = items[index]
    ReactionCell(
        emoji = choice.emoji,
        label = ThreadReaction.actionLabel(choice.label, choice.emoji, actions.selectedReaction),
        selected = choice.emoji == actions.selectedReaction,
        onClick = remember(dismiss, react, choice) { EmojiReactionClick(dismiss, react, choice) },
    )
}

/** A muted group heading above the group's emoji, read as a heading rather than a choice. */
@Composable
private fun EmojiGroupHeader(group: ChatEmojiGroup, colors: Palette) =
    ChiefText(text = group.name, style = ChiefType.small, color = colors.textMuted)

// Read-only viewer for a recorded JSON value, pretty-printed in selectable
// monospace text.

@Composable
fun ChatRecordedJson(value: JsonElement) {
    // SelectionContainer lets the user select and copy the printed JSON.
    SelectionContainer {
        // The text is ChatJsonWords.pretty(value), drawn in the mono style at 11.5 size.
        ChiefText(
            text = ChatJsonWords.pretty(value),
            style = ChiefType.mono.at(11.5f), color = Chief.colors.textSecondary
        )
    }
}
