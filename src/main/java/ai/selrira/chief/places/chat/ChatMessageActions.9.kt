package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp



/**
 * Bottom sheet of message actions: either the quote selection, or the reaction strip
 * followed by the non-empty action groups separated by hairlines.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatActionsSheet(
    actions: ChatMessageActions,
    groups: List<List<ChatMessageActions.Item>>,
    selectingQuote: Boolean,
    close: () -> Unit,
    browse: () -> Unit,
) {
    val c = Chief.colors
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
    ) {
        // Copied to a local so the null check below smart-casts; the clickable lambdas also read
        // this copy.
        val replyWithQuote = actions.replyWithQuote
        if (selectingQuote && replyWithQuote != null) {
            // If quote selection is requested but no quote reply exists, the plain action list
            // shows instead.
            ChatQuoteSelection(actions.text, close) { selected ->
                close()
                replyWithQuote(selected)
            }
        } else {
            // Scrolls vertically so long action lists stay reachable.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = Tokens.Space.s4),
            ) {
                // Copied to a local so the null check smart-casts and the strip is hidden when
                // reacting isn't possible.
                val react = actions.react
                if (react != null) {
                    // Scrolls sideways so every quick reaction stays reachable on narrow screens.
                    Row(
                        Modifier.fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1),
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ThreadReaction.quick.forEach { reaction ->
                            val action = ThreadReaction.action(reaction, actions.selectedReaction)
                            ReactionCell(
                                emoji = reaction,
                                label = action,
                                selected = reaction == actions.selectedReaction,
                                onClick = {
                                    close()
                                    react.invoke(reaction)
                                },
                            )
                        }
                        // Trailing add-reaction cell, REACTION_CELL square, closing the sheet and
                        // then opening the full browser.
                        Box(
                            Modifier.size(REACTION_CELL)
                                .background(c.subtle, RoundedCornerShape(50))
                                .clickable(role = Role.Button) { close(); browse() }
                                .semantics { contentDescription = "Add reaction" },
                            contentAlignment = Alignment.Center,
                        ) {
                            ChiefIconView(ChiefIcon.PLUS, c.textSecondary, Tokens.Size.icon)
                        }
                    }
                }
                // Empty groups are dropped before indexing, so they neither take a separator nor
                // shift which group counts as first.
                groups.filter { it.isNotEmpty() }.forEachIndexed { i, rows ->
                    if (i > 0 || actions.react != null) {
                        Box(Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s1).height(Tokens.Border.hairline).background(c.line))
                    }
                    rows.forEach { row ->
                        Row(
                            Modifier.fillMaxWidth()
                                .heightIn(min = TOUCH)
                                // "Select text" keeps the sheet open when a quote reply is possible.
                                .clickable(role = Role.Button) { if (row.words != "Select text" || replyWithQuote == null) close(); row.act() }
                                .padding(horizontal = Tokens.Space.s5),
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChiefIconView(row.icon, c.textSecondary, Tokens.Size.icon)
                            ChiefText(row.words, ChiefType.ui, c.text, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
