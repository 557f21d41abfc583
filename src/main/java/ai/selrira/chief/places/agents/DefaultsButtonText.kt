/*
 * Builds a button label that counts the collapsed sections.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable private fun RowScope.DefaultsButtonText(shown: AgentSetupReview, collapsedSections: List<Edit>) = ButtonText(
    (if (shown.presentationKind == "create") "Defaults" else "Unchanged") + " (" + collapsedSections.size + ")",
)
