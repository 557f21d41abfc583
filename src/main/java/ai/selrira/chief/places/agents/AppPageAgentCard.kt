/*
 * Draws one agent row as a card inside the caller's column. The top row shows the name, a summary
 * line and, when the row is removable, a remove button. Below that, the row's kind picks the body.
 * Program rows show a single cap, with an open button when a cap id exists. Other rows show the
 * Reach grant editor when a grant target and grant ids exist, and otherwise a read-only reach
 * text. The remove button only sets the shared disconnecting state; it does not call the model
 * itself.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card content for one agent row on the app page.
internal class AppPageAgentCard(
    private val row: AgentRowView,
    private val colors: Palette,
    private val model: AgentsModel,
    private val api: ChiefApi,
    private val act: (suspend () -> Unit) -> Unit,
    private val removable: Boolean,
    private val disconnecting: MutableState<Boolean>,
    private val links: AgentsLinks,
    private val detail: AgentDetail?,
    private val keys: List<AgentKey>,
    private val failure: String?,
) {
    /**
     * Declared on ColumnScope so the top row and every body line stack in the caller's column.
     */
    @Composable
    public fun ColumnScope.AgentsCard() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, so the remove button keeps its
            // own size at the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                ChiefText(text = row.name, style = ChiefType.uiStrong, color = colors.text, maxLines = 2)
                ChiefText(
                    text = AppPageWords.line(row),
                    style = ChiefType.small,
                    color = colors.textSecondary,
                    maxLines = 2,
                )
            }
            if (removable) {
                // The lambda only raises the shared disconnecting flag, and remember keeps one
                // instance across recompositions.
                val onRemove = remember { { disconnecting.value = true } }
                // The busy key is the ref lowercased, for example ref "AbC" gives "remove:abc", so
                // it matches only entries stored in that lowercase form; while it is present the
                // button is disabled.
                val removeBusy = "remove:${row.ref}".lowercase() in model.busy
                ChiefButton(
                    onClick = onRemove,
                    kind = ButtonKind.SECONDARY,
                    compact = true,
                    enabled = !removeBusy,
                ) { ButtonText(removeWords(row)) }
            }
        }
        // PROGRAM is the only kind handled separately; every other kind takes the grant or reach
        // branch.
        when (row.kind) {
            RowKind.PROGRAM -> {
                CardLine()
                val done = row.reach
                ChiefText(
                    text = done.capLabel ?: "One cap",
                    style = ChiefType.compact,
                    color = colors.text,
                )
                ChiefText(
                    text = "Only this cap. Pause it or end it there.",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
                // The open button appears only when capId is non-null, and the handler is rebuilt
                // when links or capId change.
                done.capId?.let { capId ->
                    val onOpen = remember(links, capId) { { links.openCap(capId) } }
                    ChiefButton(onClick = onOpen, kind = ButtonKind.SECONDARY, compact = true) {
                        ButtonText("Open cap")
                    }
                }
            }
            else -> {
                val grantId = row.grantTarget
                // Both checks are needed: without a target or with no grant ids, the row falls
                // back to the plain reach text below.
                if (grantId != null && row.grantIds.isNotEmpty()) {
                    CardLine()
                    Reach(
                        target = grantId,
                        name = row.name,
                        grant = GrantKeys(detail),
                        word = row.reach.words,
                        assumeAll = row.reach.wide,
                        asksFirst = row.reach.askFirst,
                        keys = keys,
                        model = model,
                        api = api,
                        act = act,
                        // Quiet about an unread grant only with an agent, no failure and no detail
                        // read yet.
                        quietUnread = row.agentId != null && failure == null &&
                            detail == null,
                    )
                } else {
                    // When words is null this branch draws nothing, not even the divider line.
                    row.reach.words?.let { words ->
                        CardLine()
                        ChiefText("Connections it can reach", ChiefType.ui, colors.text)
                        ChiefText(
                            text = words,
                            style = ChiefType.small,
                            color = if (row.reach.wide) colors.warning else colors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}
