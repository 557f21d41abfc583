package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.GrantedCap

/** Open a granted reference from the capability page. */
suspend fun openCapFromCapPage(model: SharedModel, cap: GrantedCap) = model.openCap(cap)
