package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyRefresh

/** Refreshes the row's key with [KeyRefresh.TOOLS] — the list-tools round trip. */
internal suspend fun refreshTools(model: KeysModel, row: KeyRow) =
    model.api.keys.refresh(row.keyId, KeyRefresh.TOOLS)
