package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.client.places.exactSession

// Looks up the session with exactly the given key.
fun sessionLookup(api: ChiefApi, key: String): suspend () -> SessionDirectorySession? = {
  api.exactSession(key)
}
