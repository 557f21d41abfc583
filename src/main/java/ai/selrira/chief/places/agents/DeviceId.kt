package ai.selrira.chief.places.agents

/** A computer's device id, as the server names it. */
typealias DeviceId = String
