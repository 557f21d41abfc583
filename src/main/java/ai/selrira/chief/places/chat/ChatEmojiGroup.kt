package ai.selrira.chief.places.chat

/** One named catalog group and its emojis. */
    data class ChatEmojiGroup(val name: String, val emojis: List<ChatEmojiChoice>)
