package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityAsk
import ai.selrira.chief.client.places.SpaceSecurityApi

/** One apply carrying the row's exact ask. */
suspend fun SpaceSecurityApi.changeRowApply(space: String, ask: SecurityAsk) =
    apply(space, ask)
