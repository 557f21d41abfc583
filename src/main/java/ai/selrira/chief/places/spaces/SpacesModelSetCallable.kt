package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpacesApi

/**
 * Share or un-share a cap with a space, and say what changed. Unsharing
 * names who's revoked.
 */
suspend fun setCallableMessage(
    api: SpacesApi,
    cap: SpaceCap,
    space: String,
    share: Boolean,
): String {
    // Each returned id shows as its name in cap.callers. An id with no entry there shows as the
    // raw id.
    val callers = api.setCallable(cap.id, space, share).map { cap.callers[it] ?: it }
    return when {
        share -> "Caps built on the space may call ${cap.title} now."
        callers.isEmpty() -> "No cap may call ${cap.title} now."
        else -> "No cap may call ${cap.title} now. Revoked: ${callers.joinToString(", ")}."
    }
}
