package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.GrantedCap

/** Open a granted reference from the list page. */
suspend fun openCapFromListPage(model: SharedModel, cap: GrantedCap) = model.openCap(cap)
