package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyService

/** Adds a key for [service] in [org]. */
internal suspend fun startAdded(model: KeysModel, service: KeyService, org: String?) =
    model.api.keys.add(service, null, org = org)
