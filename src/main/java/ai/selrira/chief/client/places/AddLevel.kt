package ai.selrira.chief.client.places

/** A level, its name, and the words that describe it. */
data class AddLevel(val level: String, val levelName: String, val words: String)
