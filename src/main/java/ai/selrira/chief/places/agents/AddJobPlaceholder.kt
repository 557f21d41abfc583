package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// MARK: - ADD-JOB PLACEHOLDER (the Your Agents "None yet -> Create an agent" affordance)
// The Your Agents card's row when no agents exist: a "None yet" placeholder whose
// `Create an agent` action pushes the Add Agent page. The push lambda is remembered per model.

@Composable
private fun AddJobPlaceholder(model: AgentsModel) {
    // Keying remember on model gives a fresh push lambda if the model instance changes, otherwise
    // reuses it.
    CardEmptyLine(
        words = "None yet",
        linkWords = "Create an agent",
        onLink = remember(model) { { model.push(AgentsRoute.AddJob()) } },
    )
}
