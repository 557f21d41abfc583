/*
 * Keeps a draft, by its id, under the name the user has entered.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft
import androidx.compose.runtime.MutableState

suspend fun keepDraftName(
    security: SpaceSecurityModel,
    space: String,
    draft: SecurityDraft,
    keepName: MutableState<String>,
) {
    // Only a successful keep clears the field, so a failed keep leaves the typed name in place.
    if (security.keep(space, draft.id, keepName.value)) keepName.value = ""
}
