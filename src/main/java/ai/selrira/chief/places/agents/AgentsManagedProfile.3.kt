package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AuthorityPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    open: (AgentPane) -> Unit,
) {
    // Nothing is drawn while the detail or its managed part is missing.
    val managed = page.detail?.managed ?: return
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // A picked rung; it takes the place of the stored ceiling.
    val pick = remember(agent.id) { mutableStateOf<String?>(null) }
    // A rung waiting for the explicit confirm below the list.
    val reviewing = remember(agent.id) { mutableStateOf<String?>(null) }

    // A pick from a lowering wins over managed.capCeiling; confirming a raise sets no pick, so any
    // earlier pick still wins after it.
    val granted = pick.value ?: managed.capCeiling
    // Position of a rung in AgentCardWords.RUNGS.
    val rungOf = remember { { cap: String? -> AgentCardWords.RUNGS.indexOfFirst { it.first == cap } } }
    val setupBusy = page.busy.contains("setup")

    ChiefText(AgentCardWords.authority(agent.name), ChiefType.small, colors.textSecondary)

    AgentCardWords.RUNGS.forEach { rung ->
        val (id, title, bullet) = rung
        val selected = id == granted
        val reviewingThis = id == reviewing.value
        val active = selected || reviewingThis
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(
                    if (active) colors.accentSoft else colors.surface,
                    RoundedCornerShape(Tokens.Radius.md),
                )
                .border(
                    Tokens.Border.hairline,
                    if (active) colors.accentLine else colors.line,
                    RoundedCornerShape(Tokens.Radius.md),
                )
                .clickable(enabled = !setupBusy && !selected, role = Role.RadioButton) {
                    // Only a strictly higher index counts as a raise; the selected rung itself
                    // can't be clicked.
                    if (rungOf(id) > rungOf(granted)) {
                        reviewing.value = id // more powerful: confirm first
                    } else {
                        // lowering applies at once
                        reviewing.value = null
                        pick.value = id
                        scope.launch { authorityPaneSetup(page, api, agent, model, title, id, pick) }
                    }
                }
                .semantics {
                    // Reports the granted rung, not the one under review.
                    this.selected = selected
                }
                .padding(Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ChiefText(title, ChiefType.uiStrong, colors.text)
                ChiefText(bullet, ChiefType.small, colors.textSecondary)
            }
            if (selected) {
                ChiefText("✓", ChiefType.uiStrong, colors.accentText)
            }
        }
    }

    // One confirm for the rung under review.
    reviewing.value?.let { rung ->
        val (_, title, bullet) = AgentCardWords.RUNGS[rungOf(rung)]
        ChiefText(bullet, ChiefType.small, colors.warning)
        ChiefButton(
            onClick = {
                scope.launch {
                    authorityPaneRaise(page, api, agent, model, title, rung, reviewing)
                    // The review closes only after setupMatt returns, so the confirm stays up
                    // until then.
                    reviewing.value = null
                }
            },
            kind = ButtonKind.PRIMARY,
            fullWidth = true,
            enabled = !setupBusy,
        ) { ButtonText(AgentCardWords.allow(title)) }
    }

    // One line on what the agent took on, then a link to review and undo it.
    managed.takenOn?.let { trail ->
        ChiefText(
            AgentCardWords.takenOn(trail),
            ChiefType.small,
            colors.textSecondary,
            modifier = Modifier.padding(top = Tokens.Space.s2),
        )
        // The link shows when either the count is positive or items are present.
        if (trail.count > 0 || trail.items.isNotEmpty()) {
            AgentsLink(
                words = "Review & undo ›",
                open = { open(AgentPane.TakenOn) },
            )
        }
    }
}
