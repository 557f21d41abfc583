package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow

/** The sidebar's read order: most recent activity first. */
internal val updatedAtDescending: Comparator<ConversationRow> =
    compareByDescending { it.updatedAt }
