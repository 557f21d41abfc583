package ai.selrira.chief.places.chat

/** One catalog row: the glyph, its name (capitalized for the label), and
     * the keywords the search also matches. */
    data class ChatEmojiChoice(val emoji: String, val name: String, val keywords: String) {
        val label: String
            get() = name.replaceFirstChar { it.uppercase() }
    }
