/*
 * Private building blocks for an agent page. They are a three-value tile enum, a card that lists
 * approval rows and reports each yes or no answer, and a labelled field layout. The last is a
 * function that turns a cap permission into one of three fixed phrases.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.spaces.EditAgentSheet
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.shell.LocalAddCap
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private enum class AgentsTile { SPACE, TIME, CAPS }

/**
 * Keeps no state of its own. Each answer calls onResolve with that row's id and whether it was
 * allowed.
 */
@Composable
private fun NeedsCard(
    rows: List<AgentApprovalRow>?,
    onResolve: (rowId: Long, allow: Boolean) -> Unit,
) {
    val colors = Chief.colors
    val waiting = rows.orEmpty()
    AgentsSurface(vertical = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel("Ask before it acts")
            when {
                // null means still loading, which is kept apart from an empty list.
                rows == null -> ChiefText("Loading…", ChiefType.small, colors.textSecondary)
                // Reached only with a non-null list, because null is caught by the branch above.
                // This message therefore means the loaded list is empty.
                waiting.isEmpty() -> ChiefText(
                    "Nothing asks yes right now. It still cannot reach anything " +
                        "until you give it access below, one answer at a time.",
                    ChiefType.small,
                    colors.textSecondary,
                )
                else -> for (row in waiting) ApprovalRowView(row) { allow ->
                    onResolve(row.id, allow)
                }
            }
        }
    }
}

/**
 * Stacks the label, the help text and then the caller's content, with 6dp between them.
 */
@Composable
private fun FieldBlock(label: String, help: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionLabel(label)
        ChiefText(help, ChiefType.small, Chief.colors.textSecondary)
        content()
    }
}

/** Already having the whole path wins first. */
private fun permissionUnit(permission: AgentCapPermission): String {
    // Reading the whole path wins over any group. Groups with no entry in PERMISSION_UNITS are
    // dropped, so no known group falls through to "only what's chosen".
    if (permission.read) return "the whole path"
    val units = permission.groups.mapNotNull(PERMISSION_UNITS::get)
    // Any other units only matter through this check. If any group maps to "whatever is there",
    // that phrase wins no matter how many other units there are.
    if (units.contains("whatever is there")) return "whatever is there"
    // Also reached when groups is empty or when none of its groups has a unit.
    return "only what's chosen"
}

