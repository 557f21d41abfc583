package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.client.places.ConversationRow

/**
 * Combines the fresh directory with what the client already had, carrying the
 * space, history and share of a row over from the prior row with the same id
 * when the fresh row leaves them out.
 *
 * Prior rows that the directory no longer lists are kept at the end, unless a
 * directory row's history holds them.
 */
fun mergingDirectoryRows(sidebar: List<ConversationRow>, prior: List<ConversationRow>): List<ConversationRow> {
    val earlier = prior.associateBy { it.id }.toMutableMap()
    // Ids that some directory row's history holds; their prior rows are not appended at the end.
    val absorbed = sidebar.flatMap { row -> row.history.map { it.id } }.toSet()
    return sidebar.map { row ->
        val before = earlier.remove(row.id)
        // OWN rows, and rows whose kind or ended flag changed, are taken as is.
        if (before == null ||
            row.kind == ConversationKind.OWN ||
            before.kind != row.kind ||
            before.ended != row.ended
        ) {
            return@map row
        }
        // Only carry over when the fresh row does not contradict the prior one.
        if (row.spaceId != null && before.spaceId != row.spaceId) return@map row
        if (row.sharedId != null && row.sharedId != before.sharedId) return@map row
        row.copy(
            spaceId = row.spaceId ?: before.spaceId,
            history = row.history.ifEmpty { before.history },
            sharedId = row.sharedId ?: before.sharedId,
        )
    } + prior.filter { row ->
        row.id in earlier && row.id !in absorbed
    }
}
