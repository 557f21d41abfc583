/*
 * Empty-state line for unreadable spaces. Its link launches chiefChangePageReadSpaces and hands it
 * the spacesUnread and inSpaces states.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "Your spaces can't be read right now" with a retry. */
@Composable
private fun SpacesEmptyLine(scope: CoroutineScope, api: ChiefApi, spacesUnread: MutableState<Boolean>, inSpaces: MutableState<List<GuildListing>?>) {
    // Keyed on scope and api, so a new scope or client rebuilds the callback; the two states stay
    // as first captured.
    val onRetry: () -> Unit = remember(scope, api) { { scope.launch { chiefChangePageReadSpaces(spacesUnread, api, inSpaces) } } }
    CardEmptyLine("Your spaces can't be read right now", "Try again", onLink = onRetry)
}
