/*
 * Fills an empty spaces card. It shows a reading message while spacesFailure is null, and a
 * failure message with a retry link once it is set.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.theme.CardEmptyLine

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable internal fun AgentPageSpacesEmpty(page: AgentPageModel, scope: CoroutineScope, api: ChiefApi, agent: AgentSummary) {
    if (page.spacesFailure != null) {
        CardEmptyLine(
            words = "Its spaces couldn't be read",
            linkWords = "Try again",
            onLink = { scope.launch { page.agentPageSpacesLoad(api, agent) } },
        )
    } else {
        CardEmptyLine("Reading its spaces…")
    }
}
