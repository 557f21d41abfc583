/*
 * Applies the draft to the space and calls back only when applyDraft reports success.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft

suspend fun applyDraftThenBack(
    security: SpaceSecurityModel,
    space: String,
    draft: SecurityDraft,
    back: () -> Unit,
) {
    if (security.applyDraft(space, draft)) back()
}
