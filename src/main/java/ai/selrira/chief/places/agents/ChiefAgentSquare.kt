package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentKind
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Square avatar for the "Chief" assistant, drawn via the shared [AgentSquare]. */
val ChiefAgentSquare: @Composable () -> Unit = {
    AgentSquare(
        kind = AgentKind.ASSISTANT,
        name = "Chief",
        size = 40.dp,
    )
}
