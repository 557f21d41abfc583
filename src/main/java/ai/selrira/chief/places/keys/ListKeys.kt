package ai.selrira.chief.places.keys

/** Lists the keys. */
internal suspend fun listKeys(model: KeysModel) = model.api.keys.list()
