package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedAdvanced
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

// The engine pane of the agent settings screen: picks the harness and model an agent runs on.
@Composable
fun EnginePane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    val t = Chief.colors
    val scope = rememberCoroutineScope()
    val detail = page.detail
    val managed = detail?.managed
    val machines = model.machines
    val overview = model.overview
    val hosted = overview?.yourChief?.cloudOffered == true
    // A harness is offered when any computer lists it with present not false, so an unknown
    // presence counts as present; order follows RUN_HARNESS_IDS.
    val offered = AgentDetail.RUN_HARNESS_IDS.filter { id -> machines.any { m -> m.clis.any { it.name == id && it.present != false } } }
    val order = offered + if (hosted) listOf("hosted") else emptyList()
    val lead = detail?.leadParts
    val leadHarness = lead?.first ?: ""
    val leadModelValue = lead?.second ?: ""
    // Remembered without keys, so these initial values are fixed at first composition and a later
    // change to the page's detail does not reset them.
    val initialHarness = remember { leadHarness.takeIf { it in ManagedAdvanced.HARNESSES } ?: "" }
    // A standing model is kept only under a recognised harness and when it is non-blank and at
    // most 120 characters; otherwise the picker starts on "Its default".
    val initialModel = remember { leadModelValue.takeIf { initialHarness.isNotEmpty() && it.isNotBlank() && it.length <= 120 } ?: "" }
    val harnessState = remember { mutableStateOf(initialHarness) }
    val modelState = remember { mutableStateOf(initialModel) }
    var harness by harnessState
    var pickedModel by modelState
    val fullAccessNeeded = AgentAccessWords.codexNeedsFullAccess(managed)

    // Nothing offers a harness yet: say so, and offer no picker.
    if (order.isEmpty() && initialHarness.isEmpty()) {
        ChiefText("None of your computers offers a harness for it yet.", ChiefType.small, t.textSecondary)
        return
    }

    // The configured harness stays offered even when no computer lists it;
    // the empty id follows the computer default.
    val menuOptions = buildList {
        add("Follow computer default" to "")
        for (h in buildList { addAll(order); if (initialHarness.isNotEmpty() && initialHarness !in order) add(initialHarness) }) {
            add((if (h == "codex" && fullAccessNeeded) "Codex (needs full computer access)" else SetupWords.HARNESS_NAMES[h] ?: AgentsWords.harnessName(h)) to h)
        }
    }
    // Codex is disabled when it needs full access, unless it is already the chosen harness, so a
    // standing choice stays selectable.
    val flagged = if (fullAccessNeeded && harness != "codex") setOf("codex") else emptySet()
    // Switching harness clears the model, because model ids are offered per harness.
    val onHarness = remember { { id: String -> harness = id; pickedModel = "" } }
    AgentsMenuChoice("Runs on", menuOptions, harness, disabled = flagged, choose = onHarness)

    val harness_ = harness
    // Models every computer offers for the chosen harness, each marked whether
    // it ships with the harness; duplicates across computers are dropped.
    val offeredModels = if (harness_ != "claude" && harness_ != "codex") emptyList()
        else buildList {
            for (m in machines) {
                val h = m.assistant?.harnesses?.firstOrNull { it.id == harness && it.runnable } ?: continue
                // "default" is dropped because the empty "Its default" entry stands for it; other
                // ids must be 1 to 100 of the listed characters.
                addAll(h.offeredModels.filter { it.id != "default" && Regex("^[A-Za-z0-9._/-]{1,100}$").matches(it.id) }
                    .map { it to (h.modelsSource == "shipped") })
            }
        }.distinctBy { it.first.id }
    val cli = harness

    if (cli.isNotEmpty()) {
        // A current model that no computer offers stays selectable.
        val models = buildList {
            add("Its default" to "")
            if (pickedModel.isNotEmpty() && offeredModels.none { it.first.id == pickedModel }) add(pickedModel to pickedModel)
            addAll(offeredModels.map { (m, curated) -> SetupWords.modelLabel(m.label, curated) to m.id })
        }
        val onModel = remember { { id: String -> pickedModel = id } }
        AgentsMenuChoice("Model", models, pickedModel, choose = onModel)
    } else {
        ChiefText("Choose the harness it runs on to override its computer's default.", ChiefType.small, t.textSecondary)
    }

    // Codex with full computer access gets a warning.
    if (fullAccessNeeded) {
        ChiefText("Codex (needs full computer access)", ChiefType.small, t.textMuted)
    }

    page.notice?.takeIf { !it.ok }?.let { notice ->
        SelectionContainer { ChiefText(notice.words, ChiefType.small, t.danger) }
    }

    // Saving is offered only when the choice differs from what is standing.
    val dirty = harness != initialHarness ||
        (harness.isNotEmpty() && pickedModel != initialModel)
    val save = remember(dirty, scope, page, api, agent, model, openPage, done) {
        {
            // Marking "setup" busy in the page disables Save until the call settles, so a second
            // tap cannot send twice.
            if (dirty) scope.launch { enginePaneSetup(page, api, agent, model, openPage, done, harnessState, modelState) }
        }
    }
    ChiefButton(onClick = save, kind = ButtonKind.PRIMARY, fullWidth = true, enabled = dirty && "setup" !in page.busy) { ChiefText("Save") }
}
