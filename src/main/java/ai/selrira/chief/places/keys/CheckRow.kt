package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyRefresh

/** The "Check" action: refreshes the row's key with [KeyRefresh.CHECK]. */
internal suspend fun checkRow(model: KeysModel, row: KeyRow) =
    model.api.keys.refresh(row.keyId, KeyRefresh.CHECK)
