/*
 * Opens the session an item was delivered to by looking it up by its session key through
 * placeAttempt. It falls back to the sessions place when the read fails or finds nothing.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.DeliveryItem
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.Place
import kotlinx.coroutines.CoroutineScope

// Opens the item's session, or the sessions place when it can't be found.
fun openItemSession(
    item: DeliveryItem,
    openSession: (SessionDirectorySession) -> Unit,
    openPlace: (Place) -> Unit,
    api: ChiefApi
): suspend CoroutineScope.() -> Unit = open@{
  // An item without a session key does nothing at all, not even the fallback.
  val sessionKey = item.sessionKey ?: return@open
  val read = placeAttempt(sessionLookup(api, sessionKey))
  val session = if (read is PlaceRead.Got) read.got else null
  if (session != null) {
    openSession(session)
  } else {
    openPlace(Place.SESSIONS)
  }
}
