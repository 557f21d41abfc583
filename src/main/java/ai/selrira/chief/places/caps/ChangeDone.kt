package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapsApi

/** Put one change to a cap and return what the network answers. */
suspend fun changeDone(api: CapsApi, capId: String, change: CapChange) = api.update(capId, change)
