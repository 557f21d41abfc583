package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope

// A repeat of VIEW_WORDS (WorldPlace.kt) and compiled click handlers of the view menu and groups.

// Labels for each way of grouping the world, keyed by group id.
val VIEW_WORDS = linkedMapOf(
    "world" to "By context",
    "team" to "By person",
    "access" to "By access",
    "list" to "A to Z",
)

/**
 * The members that share a connection in [scene] with [other], in either direction.
 */
private fun filterGroupMembers(
    members: List<WorldItem>,
    scene: WorldScene,
    other: WorldItem,
): List<WorldItem> = members.filter { member ->
    scene.links.any { connection ->
        connection.from == member.id && connection.to == other.id ||
            connection.to == member.id && connection.from == other.id
    }
}

/**
 * Only ever sets the groups to shown; it never hides them again.
 */
private fun onWorldGroupsClicked(showAll: MutableState<Boolean>) = setWorldGroupsExpanded(showAll, true)

private fun viewMenuDescription(): String = "a way World groups"

private fun onViewMenuGroupsClicked(menuOpen: MutableState<Boolean>) = setViewMenuExpanded(menuOpen, true)

private fun viewMenuGroupSemantics(group: String, node: SemanticsPropertyReceiver) {
    // A group id missing from VIEW_WORDS gives a null label, which the string template renders as
    // "Group: null".
    node.contentDescription = "Group: ${VIEW_WORDS[group]}"
}

/**
 * Dismissal always closes the menu, whatever state it was in.
 */
private fun onViewMenuDismissed(menuOpen: MutableState<Boolean>) = setViewMenuExpanded(menuOpen, false)

/**
 * Flips whatever the current coverage state is, so two calls in a row return it to where it
 * started.
 */
private fun onCoverageToggled(expanded: MutableState<Boolean>) =
    setCoverageExpanded(expanded, !coverageExpanded(expanded))

