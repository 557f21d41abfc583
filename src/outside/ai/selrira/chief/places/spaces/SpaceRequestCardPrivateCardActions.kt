/*
 * Lays out the request card's action buttons in a flow row: an Allow button shown only when
 * allowing is permitted, a Say no button, and a quiet toggle. Allow and Say no are disabled while
 * busy, but the toggle stays enabled.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FlowRowScope.privateCardActions(
    canAllow: Boolean,
    allow: () -> Unit,
    busy: Boolean,
    scope: CoroutineScope,
    spaces: SpacesModel,
    request: SpaceRequest,
    exact: MutableState<Boolean>
) {
    if (canAllow) {
        ChiefButton(onClick = allow, kind = ButtonKind.PRIMARY, enabled = !busy) {
            ButtonText("Allow this")
        }
    }
    // The lambda is remembered with scope, model and request as keys, so it is rebuilt only when
    // one of them changes.
    val deny = remember(scope, spaces, request) {
        {
            scope.launch {
                spaces.decide(request, SpaceDecision.DENY)
            }
            // launch returns a Job, so ending with Unit makes the lambda a () -> Unit for onClick.
            Unit
        }
    }
    ChiefButton(onClick = deny, kind = ButtonKind.SECONDARY, enabled = !busy) {
        ButtonText("Say no")
    }
    val toggleExact = remember(exact) { { exact.value = !exact.value } }
    ChiefButton(
        onClick = toggleExact,
        kind = ButtonKind.QUIET
    ) {
        // The label reads the caller's exact flag, so it switches with each click of the toggle.
        ButtonText(if (exact.value) "Hide what it does" else "What exactly it does")
    }
}
