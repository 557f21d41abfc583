package ai.selrira.chief.places.chat

import java.util.Locale

internal suspend fun ChatModel.followFeed(route: ChangeRoute, connection: Int) {
    val touched = route.facts.flatMap { heldFor(it, connection) }.distinct()
    touched.forEach { it.factsChanged() }
    if (touched.isNotEmpty() && generation == connection) {
        feedNews.tryEmit(FeedNews.Facts(touched.map { it.id.lowercase(Locale.ROOT) }.toSet()))
    }
    route.drafts.forEach { (id, text) ->
        heldFor(id, connection).forEach { it.draftChanged(text) }
    }
}
