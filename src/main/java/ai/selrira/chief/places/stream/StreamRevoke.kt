/*
 * States of a revoke request: in flight, done, or failed with its error.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.client.ChiefError

/** Taking a party back. */
sealed class StreamRevoke {
    object Sending : StreamRevoke()
    object Revoked : StreamRevoke()
    class Failed(val error: ChiefError) : StreamRevoke()
}
