/*
 * Draws a quiet Stop button for one run that launches stopRun in the caller's coroutine scope.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable private fun stopRunButton(scope: CoroutineScope, page: AgentPageModel, run: AgentRun, api: ChiefApi, summary: AgentSummary, model: AgentsModel) {
        // The button stays disabled while the page's busy set holds "stop", so taps during a stop
        // are ignored. A null run seq leaves the number out of the spoken description.
        ChiefButton({ scope.launch { stopRun(page, run, api, summary, model) } }, ButtonKind.QUIET, true, enabled = !page.busy.contains("stop"),
            modifier = Modifier.semantics { contentDescription = "Stop run ${run.seq ?: ""}. Stops now: nothing more goes out." }) { ChiefText("Stop") }
    }
