package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedState
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.client.places.memoryHeads
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Advanced pane — the hub listing raw settings: engine override, daily run limit,
 * edit raw SKILL.md & learned memory, and memory & reading. */
@Composable
fun AdvancedPane(page: AgentPageModel, learned: LearnedHolder, api: ChiefApi, agent: AgentSummary, open: (AgentPane) -> Unit) {
    // Load the learned memory once; the raw files row shows its lesson count.
    LaunchedEffect(agent.id) { learned.loadOnce(api, agent) }
    val detail = page.detail
    // Null both before the detail loads and when no cycles_per_day limit exists; either case reads
    // "No limit".
    val limit = detail?.limits?.get("cycles_per_day")
    // The rows render in the order they are added here.
    val rows = buildList<@Composable () -> Unit> {
        // Hidden while the detail is still loading and for agents with no managed state.
        if (detail?.managed != null) add {
            PageRow(
                title = "Engine override",
                subtitle = AdvancedWords.engine(detail),
                value = "Override \u203a",
                onClick = { open(AgentPane.Engine) },
            )
        }
        add {
            PageRow(
                title = "Daily run limit",
                subtitle = limit?.let { AdvancedWords.runs(it) } ?: "No limit",
                value = "Edit \u203a",
                onClick = { open(AgentPane.Limit) },
            )
        }
        add {
            PageRow(
                title = "Edit raw SKILL.md & learned memory",
                subtitle = AdvancedWords.raw(
                    detail?.memoryHeads?.map { it.name } ?: emptyList(),
                    learned.learned?.lessons?.size,
                ),
                value = "Open \u203a",
                onClick = { open(AgentPane.RawFiles) },
            )
        }
        add {
            PageRow(
                title = "Memory & reading \u203a",
                onClick = { open(AgentPane.MemoryReading) },
            )
        }
    }
    ManageList(rows) { it() }
}
