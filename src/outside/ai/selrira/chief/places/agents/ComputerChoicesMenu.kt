/*
 * Each menu entry closes the picker first. If the review has a computerAccess object, the entry
 * then launches changeReview on the given scope with a patch that holds only that object, with its
 * computer key replaced; otherwise the click only closes the menu. The busy, reviewState, problem
 * and fullAccessConfirmed holders are not touched here and pass straight to changeReview.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The dropdown body for the computer picker: one item per computer choice; picking one
 * swaps the computer inside the review's `computerAccess` field.
 */
@Composable
internal fun ColumnScope.ComputerChoicesMenu(
    shown: AgentSetupReview,
    choosingComputer: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ChiefApi,
    colors: Palette,
    busy: MutableState<Boolean>,
    reviewState: MutableState<AgentSetupReview?>,
    problem: MutableState<String?>,
    fullAccessConfirmed: MutableState<Boolean>,
) {
    // Entries come from the review snapshot passed in, so an empty computerChoices list shows an
    // empty menu.
    shown.computerChoices.forEach { c ->
        DropdownMenuItem(
            text = { ChiefText(c.name, ChiefType.ui, colors.text) },
            onClick = {
                choosingComputer.value = false
                val computerAccess = shown.fields["computerAccess"]?.obj ?: return@DropdownMenuItem
                val patched = JsonObject(computerAccess + ("computer" to JsonPrimitive(c.id)))
                scope.launch {
                    // Map plus keeps the other computerAccess keys: {computer: a, mode: x} with
                    // choice id b becomes {computer: b, mode: x}.
                    changeReview(busy, reviewState, problem, api, fullAccessConfirmed, shown,
                        JsonObject(mapOf("computerAccess" to patched)), true)
                }
            },
        )
    }
}
