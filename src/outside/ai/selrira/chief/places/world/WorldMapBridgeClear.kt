package ai.selrira.chief.places.world

/** Page handler that ignores every message, set once the bridge is disposed. */
internal val worldMapBridgeClear: (WorldPageMessage) -> Unit = {}
