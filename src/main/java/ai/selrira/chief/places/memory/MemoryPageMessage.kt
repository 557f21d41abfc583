/*
 * Each variant below is one message kind for the memory page, and each carries its own fields
 * alongside a shared id. The interface is sealed, so a `when` over these variants can be
 * exhaustive with no else branch.
 */
package ai.selrira.chief.places.memory

/**
 * Typed messages exchanged with the memory page.
 */
sealed interface MemoryPageMessage {
    /**
     * Every variant overrides this, so code can read the id without first checking which kind of
     * message it has.
     */
    val id: String

    data class Ready(override val id: String, val renderer: String) : MemoryPageMessage
    data class Select(override val id: String, val subject: String?) : MemoryPageMessage
    data class Drawn(
        override val id: String,
        val revision: String,
        val firstFrameMs: Long,
        val readyMs: Long,
    ) : MemoryPageMessage
    data class Failed(
        override val id: String,
        val code: String,
        val words: String,
    ) : MemoryPageMessage
    data class Open(override val id: String, val href: String) : MemoryPageMessage
    data class BackState(
        override val id: String,
        val canGoBack: Boolean,
        val depth: Long,
    ) : MemoryPageMessage
    /**
     * Inside this interface, an unqualified `List` means this class, not kotlin.collections.List,
     * so collection types here need the full name.
     */
    data class List(override val id: String, val open: Boolean) : MemoryPageMessage
    data class Seen(override val id: String, val revision: String) : MemoryPageMessage
    data class Decisions(
        override val id: String,
        val scope: String,
        val revision: String,
    ) : MemoryPageMessage
}
