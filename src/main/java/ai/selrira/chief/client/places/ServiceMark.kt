package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * How a service shows itself.
 *
 * [letter] is the mark's fallback — a short initial that stands in wherever a logo
 * does not fit. [logo] is the mark given whole, and [path] is an alternative
 * form of the mark, when one is given.
 */
data class ServiceMark(val letter: String, val logo: String?, val path: String?) {
  init {
    // The letter shows wherever no logo fits, so an empty one fails here rather than drawing a
    // blank mark.
    pre(letter.length > 0) { "a mark has a letter to fall back on" }
  }

  /**
   * A blank path, or one over 20,000 characters, is dropped and the mark falls back to logo and
   * letter.
   */
  companion object {
    /**
     * The mark for this service: up to two characters of its own letter when one
     * was given, else the first letter or digit of its [title] in upper case, else "?".
     */
    fun of(element: JsonElement?, title: String): ServiceMark = ServiceMark(
      letter = ChatJson.text(element["letter"])?.take(2)
        ?: title.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase()
        ?: "?",
      logo = element["logo"].string,
      path = element["path"].string?.takeIf { it.isNotBlank() && it.length <= 20_000 },
    )
  }
}
