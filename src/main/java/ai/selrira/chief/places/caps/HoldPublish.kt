package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Hold publish: undoes the cap's publish. */
suspend fun holdPublish(api: CapsApi, capId: String) { api.undoPublish(capId) }
