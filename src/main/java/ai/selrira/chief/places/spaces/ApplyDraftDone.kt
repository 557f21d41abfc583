package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityAsk
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.client.places.SpaceSecurityApi

/** Apply [draft] by its id and version as a [SecurityAsk.Draft]. */
suspend fun SpaceSecurityApi.applyDraftDone(space: String, draft: SecurityDraft) =
    apply(space, SecurityAsk.Draft(draft.id, draft.version))
