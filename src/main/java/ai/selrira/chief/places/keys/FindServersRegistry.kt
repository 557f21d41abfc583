package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.FindPart

/** Registry search, with the words cut to 100 characters. */
internal suspend fun findServersRegistry(model: KeysModel, words: String) =
    model.api.keys.findServers(words.take(100), FindPart.REGISTRY)
