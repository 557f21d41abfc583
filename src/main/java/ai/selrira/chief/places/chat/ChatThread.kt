package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.ConversationRow

/**
 * Picks the id and access for opening a shared conversation entry that matches [requested];
 * any other entry is reported as unreadable.
 */
internal fun signedPeopleDestination(
    requested: String,
    entry: ConversationRow,
): Pair<String, ConversationOpenAccess> {
    // Only shared entries with a UUID id qualify. The requested value may match either the id or
    // sharedId, ignoring case.
    if (entry.kind == ConversationKind.SHARED && ChatApi.isUuid(entry.id) &&
        (entry.id.equals(requested, ignoreCase = true) || entry.sharedId.equals(requested, ignoreCase = true))
    ) {
        // An ended entry opens by its own id, so sharedId isn't needed.
        if (entry.ended) return entry.id to ConversationOpenAccess.RETAINED
        // A live entry needs a UUID sharedId, or it is unreadable.
        val routeId = entry.sharedId?.takeIf { ChatApi.isUuid(it) } ?: throw ChiefError.unreadable("chief_conversation_entry")
        return routeId to ConversationOpenAccess.LIVE
    }
    throw ChiefError.unreadable("chief_conversation_entry")
}
