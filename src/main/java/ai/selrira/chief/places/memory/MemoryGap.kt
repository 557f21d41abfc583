/*
 * Keeps an id, text and reconnect flag as read-only properties under new names.
 */
package ai.selrira.chief.places.memory

class MemoryGap(
  val id: String,
  text: String,
  reconnect: Boolean,
) {
  val words: String = text
  val fixedInKeys: Boolean = reconnect
}
