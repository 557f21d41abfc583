/*
 * Passes a revoke to the feed, identified only by the party's id.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.StreamParty

/** Take a party back. */
suspend fun sendRevoke(feed: StreamFeed, party: StreamParty, api: ChiefApi) {
    feed.revoke(party.id, api)
}
