package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** One level, named as the person reads it, with the sentence for it when there is one. */
class SystemLevelInfo(
    val level: AgentSystemLevel,
    val words: String,
    val help: String?,
) {
    init {
        // help may be null; the name may not be empty.
        pre(words.isNotEmpty()) { "a level has a name" }
    }
}
