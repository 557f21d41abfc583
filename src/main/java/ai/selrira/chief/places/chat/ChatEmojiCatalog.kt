package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.post

/**
 * The searchable emoji catalog, parsed once from the generated catalog data.
 * Search results are capped at 400 rows, one screenful at a time.
 */
internal object ChatEmojiCatalog {
    val groups: List<ChatEmojiGroup> = parse(CHAT_EMOJI_CATALOG_DATA)

    /** Every catalog glyph to its display label; the first group naming a glyph wins. */
    val names: Map<String, String> = indexNames(groups)

    /** The empty query has nothing to search. Otherwise a choice matches when
     * its glyph is the trimmed query, or when every lowercased term appears in
     * its name or keywords. */
    fun matching(query: String): List<ChatEmojiChoice> {
        val needles = query.lowercase().split(Regex("")).filter(String::isNotEmpty)
        if (needles.isEmpty()) return emptyList()
        return groups
            .flatMap(ChatEmojiGroup::emojis)
            .filter { choice ->
                choice.emoji == query.trim() ||
                    needles.all { needle ->
                        choice.name.contains(needle) || choice.keywords.contains(needle)
                    }
            }.take(400)
            .also { post(it.size <= 400) { "search results stay one screenful at a time" } }
    }

    fun parse(text: String): List<ChatEmojiGroup> {
        // A '#' line opens a group; each later line with two or more fields adds one emoji to it.
        val result = mutableListOf<Pair<String, MutableList<ChatEmojiChoice>>>()
        for (line in text.split(*charArrayOf())) {
            if (line.isEmpty()) continue
            val parts = line.split(*charArrayOf(), limit = 3)
            if (parts.size >= 2) {
                if (parts[0].isEmpty() || parts[1].isEmpty() || result.isEmpty()) continue
                result.last().second.add(ChatEmojiChoice(parts[0], parts[1], parts.getOrElse(2) { "" }))
            } else if (line.startsWith('#')) {
                result.add(line.drop(1) to mutableListOf())
            }
        }
        return result
            .filter { it.second.isNotEmpty() }
            .map { (name, emojis) -> ChatEmojiGroup(name, emojis) }
            .also {
                post(it.size >= 8 && it.sumOf { g -> g.emojis.size } >= 3000) {
                    "the whole generated catalog was read"
                }
            }
    }

    fun indexNames(groups: List<ChatEmojiGroup>): Map<String, String> =
        mutableMapOf<String, String>().also { index ->
            for (group in groups) for (choice in group.emojis) {
                if (choice.emoji !in index) index[choice.emoji] = choice.label
            }
        }.also { post(it.size >= 3000) { "every catalog emoji is named" } }
}
