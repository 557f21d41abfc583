package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.client.places.reach
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.PageRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.dp

@Composable
fun SpacesCapsPane(
    row: AgentRow, page: AgentPageModel, model: AgentsModel, api: ChiefApi,
    open: (AgentPane) -> Unit, openCap: (String) -> Unit, openPage: (String) -> Unit,
    giveAccess: () -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val agent = row.agent
    val detail = page.detail
    val spaces = page.spaces
    // Empty while spaces are unread or failed, which also hides the reach link below.
    val home = spaces?.filter { it.here } ?: emptyList()
    val spacesModel = LocalSpacesModel.current
    // True only while no "spaces" operation is in flight; each space row receives it to decide
    // whether it can act.
    val busyClear = !page.busy.contains("spaces")
    // which cap asked to go away
    val removing = remember { mutableStateOf<AgentCapCard?>(null) }

    // ---- Spaces ----
    AgentsGroupLabel("Spaces")
    if (spaces == null) {
        // A failed load is a retryable error; only a true in-flight read says
        // "Reading its spaces…" — the two are never shown together.
        ManageList(listOf(Unit)) {
            val fail = page.spacesFailure
            if (fail != null) CardEmptyLine(
                "Its spaces couldn't be read",
                "Try again",
            ) { scope.launch { page.load(api, agent) } }
            else CardEmptyLine("Reading its spaces\u2026")
        }
    } else {
        val rows = home.map<AgentSpace, @Composable () -> Unit> { sp ->
            { SpacesCapsRow(sp, spacesModel, busyClear, scope, page, api, agent, open) }
        } + listOf<@Composable () -> Unit> {
            QuietRow("Add to a space \u203a") { open(AgentPane.AddToSpace) }
        }
        ManageList(rows) { it() }
    }

    // ---- Connections & caps ----
    AgentsGroupLabel("Connections & caps")
    val managed = detail?.managed
    val cards = detail?.capCards ?: emptyList()
    val shown = shownCaps(cards)
    // Remembered on these inputs so the same fill lambda survives recomposition; cap rows and the
    // remove confirmation share it.
    val fill: (String, (ManagedSetupChange) -> Unit) -> Unit = remember(scope, page, api, agent, model, openPage) {
        { name, after -> spacesCapsChange(scope, page, api, agent, model, openPage, name, after) }
    }
    if (managed != null) {
        val busyEmpty = page.busy.contains("setup")
        val rows = shown.map<AgentCapCard, @Composable () -> Unit> { card ->
            {
                ManageRow(
                    title = card.label,
                    subtitle = listOfNotNull(card.state.replaceFirstChar { it.uppercase() }, card.reason).joinToString(" · "),
                    leading = { Glyph(ChiefIcon.KEY, size = 32.dp) },
                    titleStyle = ChiefType.uiStrong,
                    trailing = { Row { CapButtons(fill, card, cards, busyEmpty, openCap, removing) } },
                    titleLines = 2,
                )
            }
        }
        // The empty-caps row appears only when no cap is shown, and the access row always comes
        // last, so an empty list still offers a way forward.
        val setup = if (shown.isEmpty()) listOf<@Composable () -> Unit> { EmptyCapsHone() } else emptyList<@Composable () -> Unit>()
        val access = setup + listOf<@Composable () -> Unit> { QuietRow("Give it access \u203a", giveAccess) }
        ManageList(rows + access) { it() }
    } else {
        // Without a managed state, show the agent's key limit instead.
        val grant = agent.grantSummary
        // Whether a grant exists is passed separately, so a grant with no key ceiling is told
        // apart from no grant at all.
        val (head, tail) = AgentPageWords.limit(
            grant?.keyCeiling, grant != null, agent.agentKind,
        )
        // A single placeholder item makes ManageList draw exactly one row.
        ManageList(listOf(Unit)) {
            PageRow(title = head, subtitle = tail) { }
        }
    }

    // ---- links ----
    ManageList(
        listOfNotNull<@Composable () -> Unit>(
            { QuietRow("Memory & reading \u203a") { open(AgentPane.MemoryReading) } },
            if (home.isNotEmpty() && detail?.reach != null) (
                { QuietRow("What its runs can reach \u203a") { open(AgentPane.Reach) } }
            ) else null,
        ),
    ) { it() }

    // The dialog stays up only while a cap is pending removal; closing clears it.
    removing.value?.let { cap ->
        AgentsConfirm(
            title = ProfileWords.removeTitle(cap.label),
            words = "The agent, its memory and its conversation stay; it stops using this cap. The cap itself stays yours.",
            action = "Remove",
            dismiss = { cancelRemove(removing) },
        ) {
            cancelRemove(removing)
            removeCap(fill, cap, cards)
        }
    }
}

/** Shown in place of the caps list when no cap is shown. */
@Composable
private fun EmptyCapsHone() = CardEmptyLine("No caps yet: it works in Chief with its own memory.")
