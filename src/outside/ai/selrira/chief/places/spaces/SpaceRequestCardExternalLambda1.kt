/*
 * Wraps the allow action as a no-argument function object, so it can be handed to a button as its
 * onClick. It keeps the permission flag, busy flag, request, cap, scope and model it was built
 * with.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLiveCap
import ai.selrira.chief.client.places.SpaceRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Allows the request through the given live cap.
internal class SpaceRequestCardExternalLambda1(
    private val canAllow: Boolean,
    private val busy: Boolean,
    private val request: SpaceRequest,
    private val cap: SpaceLiveCap,
    private val scope: CoroutineScope,
    private val spaces: SpacesModel
) : () -> Unit
{
    override operator fun invoke() {
        // Does nothing unless allowing is permitted and no decision is in progress, so repeated
        // taps while busy start no extra work.
        if (canAllow && !busy) {
            scope.launch { privateCardAllow(spaces, request, cap.capId) }
        }
    }
}
