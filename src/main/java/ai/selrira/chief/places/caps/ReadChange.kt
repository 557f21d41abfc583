package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapsApi

/** Reads the version a pending change proposes for the cap. */
internal suspend fun readChange(
    api: CapsApi,
    capId: String?,
    change: CapPendingChange,
) = api.change(capId.orEmpty(), change.versionId)
