package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityAsk
import ai.selrira.chief.client.places.SpaceSecurityApi

/** Retry the carry-over [SecurityAsk]. */
suspend fun SpaceSecurityApi.retryUnappliedApply(space: String, ask: SecurityAsk) =
    apply(space, ask)
