package ai.selrira.chief.places.caps

import ai.selrira.chief.places.keys.KeysModel

/** Opens the service with the given id. */
suspend fun openServiceFor(keys: KeysModel, id: String) = keys.openService(id)
