package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadPage
import ai.selrira.chief.client.places.WaitingQuestion
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Which threads a person has **opened**: the root thread, and which reply in which
 * thread she reached the chat by.
 *
 * Threads are opened and folded **one at a time** — opening one folds the others. So this is a
 * map a person opens and folds, with a cap checked after every step that it keeps **at most one
 * entry**.
 *
 * The map is keyed by **the root's id**, in lowercase. Case is not part of an id, so the map is
 * keyed on the normalised form.
 */
internal class ChatOpenReplies {

    /**
     * Every change assigns a new map rather than mutating one, so Compose readers of this state
     * see each step.
     */
    var blocks by mutableStateOf<Map<String, Block>>(emptyMap())

    /**
     * One opened thread.
     *
     * [page], [unread] and [failure] are held apart. A successful read clears [failure] and
     * [offline]; a failure names its own fact without touching the others.
     *
     * [answering] belongs to the **root**, not to one card: it stays until [answered] clears it.
     */
    data class Block(
        val root: String,
        val page: ThreadPage? = null,
        val unread: Int = 0,
        val marked: String? = null,
        val failure: String? = null,
        val offline: Boolean = false,
        val answering: WaitingQuestion? = null,
        val facts: String? = null,
    ) {
        // Null until the first successful read of the thread.
        val rows get() = page?.messages
    }

    fun block(root: String): Block? = blocks[key(root)]

    fun isOpen(root: String): Boolean = key(root) in blocks

    /** Open (or return to) a root. */
    fun open(root: String, marked: String?, question: WaitingQuestion?, unread: Int) {
        pre(ChatApi.isUuid(root)) { "a root, by its exact id" }
        pre(marked == null || ChatApi.isUuid(marked)) { "a reply, by its exact id" }
        pre(unread >= 0) { "a count of unread replies" }

        val id = key(root)
        // A root that is already open keeps its page, unread count and facts; the given unread
        // count only seeds a newly opened block.
        val existing = blocks[id] ?: Block(root = id, unread = unread)
        // Without a new reply id, the one already marked stays.
        val real = marked?.lowercase()
        val chosen = real ?: existing.marked
        // A fresh single-entry map folds whatever other thread was open. A null question keeps the
        // one already waiting.
        blocks = mapOf(id to existing.copy(marked = chosen, answering = question ?: existing.answering))

        post(isOpen(root) && blocks.size == 1) { "the root is the one open" }
        checkInvariant()
    }

    /** Fold a thread. Folding one that is not open is a no-op, not an error. */
    fun fold(root: String) {
        blocks -= key(root)

        post(!isOpen(root)) { "the root is closed" }
        checkInvariant()
    }

    /** A successful read: holds the page and clears the failure and the offline flag. */
    fun read(root: String, page: ThreadPage) {
        // Without this guard, a read landing after a fold would reopen the thread.
        val block = blocks[key(root)] ?: return // results that land after close are ignored
        // The same key replaces the entry, so the map still holds one thread.
        blocks += key(root) to block.copy(page = page, failure = null, offline = false)

        post(block(root)?.page == page) { "the open root holds what was read" }
        checkInvariant()
    }

    /**
     * Holds the facts asked for on an open root.
     *
     * Returns whether the facts advanced: `false` when the root is closed or the facts are
     * the ones already held.
     */
    fun ask(root: String, facts: String): Boolean {
        val block = blocks[key(root)] ?: return false // the root is closed
        // Equal facts write nothing, and the caller learns that nothing advanced.
        if (block.facts == facts) return false
        blocks += key(root) to block.copy(facts = facts)

        post(block(root)?.facts == facts) { "the facts asked for are held" }
        checkInvariant()
        return true
    }

    fun failed(root: String, words: String) {
        pre(words.isNotBlank()) { "why, in words" }
        val block = blocks[key(root)] ?: return
        // The page and the offline flag stay as they were.
        blocks += key(root) to block.copy(failure = words)
        checkInvariant()
    }

    /** The open root waits for the network; any earlier failure is dropped. */
    fun offline(root: String) {
        val block = blocks[key(root)] ?: return
        blocks += key(root) to block.copy(failure = null, offline = true)

        post(block(root)?.offline == true) { "the open root waits for the network" }
        checkInvariant()
    }

    /**
     * The reply is handled: forget the question, keep the thread open.
     *
     * A no-op on a root that is not open.
     */
    fun answered(root: String) {
        val block = blocks[key(root)] ?: return
        blocks += key(root) to block.copy(answering = null)
        checkInvariant()
    }

    fun unmark(root: String) {
        val block = blocks[key(root)] ?: return
        // Nothing is written when there is no mark to clear.
        if (block.marked == null) return
        blocks += key(root) to block.copy(marked = null)
        checkInvariant()
    }

    /**
     * For example, "AB-cd" and "ab-CD" both become "ab-cd".
     */
    fun key(id: String): String = id.lowercase()

    fun checkInvariant() {
        invariant(blocks.size <= 1) { "at most one thread is open" }
        // This holds because a block's root is always stored in its key's lowercase form.
        invariant(blocks.all { (k, b) -> k == b.root && ChatApi.isUuid(k) }) {
            "the open thread is keyed by its own root"
        }
        invariant(blocks.values.all { it.marked == null || ChatApi.isUuid(it.marked) }) {
            "a marked reply is an exact id"
        }
    }

}
