package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label of a section's edit button; a section marked "chief" reads as Chief's choice to change. */
internal class SectionMarkText(
    private val section: AgentSetupReview.Section,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only the exact mark "chief" gets the longer label; any other mark reads "Edit".
        ButtonText(if (section.mark == "chief") "Chief chose · Change" else "Edit")
    }
}
