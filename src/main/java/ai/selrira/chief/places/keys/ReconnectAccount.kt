package ai.selrira.chief.places.keys

/**
 * The "reconnect with an account" round trip. Pulls the service out of the
 * [how] branch; the caller (already `when (how)`-guarded) guarantees it is an
 * [KeyReconnect.Account].
 */
internal suspend fun reconnectAccount(
    model: KeysModel,
    how: KeyReconnect,
    row: KeyRow,
) = model.api.keys.add((how as KeyReconnect.Account).service, row.record?.id)
