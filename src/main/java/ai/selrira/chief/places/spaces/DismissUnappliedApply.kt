package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityAsk
import ai.selrira.chief.client.places.SpaceSecurityApi

/** Acknowledge the carry-over with [SecurityAsk.DismissUnapplied]. */
suspend fun SpaceSecurityApi.dismissUnappliedApply(space: String) =
    apply(space, SecurityAsk.DismissUnapplied)
