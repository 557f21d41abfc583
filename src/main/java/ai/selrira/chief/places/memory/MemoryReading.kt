package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ShownOriginal
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * A reading, opened and kept. [asked] names what was opened. [pages] is the opener plus
 * every page fetched onto it, in order; [next] is read off the last page.
 */
class MemoryReading(val asked: String, first: ShownOriginal) {
  init {
    // Checked on every construction, including the copies that appending makes.
    pre(asked.isNotEmpty()) { "a reading names what was opened" }
  }

  /**
   * Never empty, so held[0] and last() cannot throw.
   */
  private val held = mutableListOf(first)

  /** The opener followed by every page fetched onto it, in reading order. */
  val pages: List<ShownOriginal>
    get() = held

  /** The opener: the first page held. */
  val first: ShownOriginal
    get() = held[0]

  /** The reading's words: every page's text, in order, joined. */
  val text: String
    get() = held.joinToString("") { it.text }

  /** The cursor for the page after the last one held. */
  val next: String?
    get() = held.last().next

  /** A new aggregate over the same pages plus one more, appended in order. */
  fun appending(page: ShownOriginal): MemoryReading {
    val grown =
      MemoryReading(asked, first).also {
        // Cleared first so the opener is not held twice; this reading stays unchanged.
        it.held.clear()
        it.held.addAll(held)
        it.held.add(page)
      }
    post(grown.pages.size == pages.size + 1) { "one more page" }
    return grown
  }
}
