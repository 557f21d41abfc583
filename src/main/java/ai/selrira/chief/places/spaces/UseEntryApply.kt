package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityAsk
import ai.selrira.chief.client.places.SpaceSecurityApi

/** Use one environment entry ([SecurityAsk.Entry]). */
suspend fun SpaceSecurityApi.useEntryApply(space: String, entryId: String) =
    apply(space, SecurityAsk.Entry(entryId))
