package ai.selrira.chief.places.keys

/** Lists the keys. */
private suspend fun listKeys(model: KeysModel) = model.api.keys.list()
