package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Create mode names the collapsed sections "Defaults"; any other mode names them "Unchanged". */
internal class CollapsedSectionsButtonText(
    private val shown: AgentSetupReview,
    private val collapsedSections: List<*>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The count is the collapsed list's size. For example, three collapsed sections in create
        // mode read "Defaults (3)".
        ButtonText("${if (shown.presentationKind == "create") "Defaults" else "Unchanged"} (${collapsedSections.size})")
    }
}
