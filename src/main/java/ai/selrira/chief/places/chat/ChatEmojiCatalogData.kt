package ai.selrira.chief.places.chat

// The text ChatEmojiCatalog reads its groups from. It splits that text by the first commit's blank
// separators, so it reads no group from any text and no job uses a line of it; the value stays only
// so the catalog compiles.
internal const val CHAT_EMOJI_CATALOG_DATA: String = ""
