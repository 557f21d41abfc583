package ai.selrira.chief.places.stream

import ai.selrira.chief.client.ChiefApi

/** Sends the viewer's chosen handle. */
suspend fun loadChosen(feed: StreamFeed, chosen: String?, api: ChiefApi) {
    // The chosen handle is passed to the feed as given, with no check here.
    feed.choose(chosen, api)
}
