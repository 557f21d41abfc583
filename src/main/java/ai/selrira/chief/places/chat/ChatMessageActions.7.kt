package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/*
 * Sheet listing who reacted, with one tab per emoji group and the rows for the chosen tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatWhoReacted(
    reactions: List<ThreadReaction>,
    tab: String,
    viewer: String?,
    selected: String?,
    react: ((String) -> Unit)?,
    close: () -> Unit,
) {
    // Callers must pass at least one reaction; an empty list fails here instead of opening an
    // empty sheet.
    pre(reactions.isNotEmpty()) { "who reacted list must have reactions" }
    val colors = Chief.colors
    // Groups are recomputed only when the reactions list changes.
    val groups = remember(reactions) { ChatReactions.groups(reactions) }
    // Start on the requested tab only when a group for it exists; otherwise show all reactions.
    var shown by remember(tab) {
        // The empty string stands for the "all" tab. State is keyed on tab, so a new requested tab
        // resets the choice but new reactions do not.
        mutableStateOf(if (groups.any { it.emoji == tab }) tab else "")
    }
    val rows = if (shown.isEmpty()) {
        reactions
    } else {
        // If the shown emoji's group disappears after reactions change, the list goes empty rather
        // than failing.
        groups.firstOrNull { it.emoji == shown }?.reactions.orEmpty()
    }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(), containerColor = colors.surface) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = Tokens.Space.S4), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ChiefText(
                "Reactions",
                style = ChiefType.subheading,
                color = colors.text,
                modifier = Modifier.padding(horizontal = Tokens.Space.S5).semantics { heading() },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top,
            ) {
                // The "all" count is the total number of reactions, not the number of groups.
                WhoTab(label = ChatActionWords.all(reactions.size), selected = shown.isEmpty()) { shown = "" }
                groups.forEach { gr -> WhoTab(label = "${gr.emoji} ${gr.reactions.size}", selected = shown == gr.emoji) { shown = gr.emoji } }
            }
            // Rows show their emoji only in the "all" view, since a single-emoji tab already names
            // it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) { rows.forEach { r -> WhoRow(reaction = r, viewerId = viewer, showEmoji = shown.isEmpty()) } }
            // Add-reaction button, shown only when there is a selected emoji and a react callback.
            when {
                selected == null || react == null -> Unit
                else -> Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This reacts with the selected emoji passed in, not the emoji of the shown
                    // tab; the sheet is closed before the callback runs.
                    ChiefButton(onClick = { close(); react(selected) }, kind = ButtonKind.SECONDARY, fullWidth = true) {
                        ButtonText("Add reaction")
                    }
                }
            }
        }
    }
}
