package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.util.Locale

/** Shape a string for one line: collapse whitespace, trim, and cap
 *  codepoints, ending a cut string with an ellipsis.
 */
internal object SpacePeopleWords {
  fun text(
    value: String?,
    cap: Int,
  ): String {
    // The cap must exceed 1 so that cap - 1 leaves at least one codepoint before the ellipsis.
    pre(cap > 1) { "room for a word" }
    val tidied = (value ?: "").replace(Regex("\\s+"), " ").trim()
    if (tidied.codePointCount(0, tidied.length) <= cap) return tidied
    // Counts codepoints so surrogate pairs are never split; with cap 5, "hello world" becomes
    // "hell…".
    val cut = tidied.substring(0, tidied.offsetByCodePoints(0, cap - 1)).trimEnd()
    return "$cut…"
  }

  /** An age given in milliseconds, as words in minutes, hours or days. */
  fun since(
    millis: Long,
    atNow: Boolean,
  ): String {
    pre(millis >= 0) { "an age" }
    val minutes = millis / 60000
    val span =
      when {
        minutes < 60 -> "$minutes min"
        // Rounds to the nearest hour: 90 minutes gives 2 hr and 89 gives 1 hr.
        minutes < 24 * 60 -> "${Math.round(minutes / 60.0)} hr"
        else -> "${Math.round(minutes / (24.0 * 60)).toLong()} d"
      }
    // Under a minute reads "just now" or "now" rather than "0 min".
    return if (minutes < 1) (if (atNow) "just now" else "now") else if (atNow) "$span ago" else span
  }

  /**
   * A trailing dash or underscore, eight digits starting 19 or 20, then optionally 4 to 6 more
   * digits.
   */
  private val DATED = Regex("[-_](19|20)\\d{6}(\\d{4,6})?$")

  /** A session's one-line title: its name, or for "agent on tool · task"
   *  names the tool and task, or where it went; "Working" otherwise.
   */
  fun title(
    name: String,
    running: Boolean,
    wentInto: String?,
  ): String {
    var saved: String?
    var tool: String? = null
    var task: String? = null
    // A stopped session never shows its name; only wentInto or "Working" can title it.
    var first: String? = if (running) text(name, 300) else ""
    if (first?.lowercase(Locale.ROOT)?.startsWith("agent on ") == true) {
      val tail = first.substring("agent on ".length).trim()
      val sep = tail.indexOf(" · ")
      if (sep >= 0) {
        tool = tail.substring(0, sep).trim().ifEmpty { null }
        task = tail.substring(sep + 3).trim().ifEmpty { null }
      } else {
        tool = tail.ifEmpty { null }
      }
      first = null
    } else if (first?.isEmpty() != false) {
      first = null
    }
    // A one-word, path-like task such as "feature/add-login" becomes "add login".
    if (task != null && !task.contains(' ') && task.contains(Regex("[/_-]"))) {
      val leaf = task.split('/').lastOrNull { it.isNotEmpty() } ?: task
      val plained = leaf.replace(DATED, "").replace(Regex("[-_]+"), " ").trim()
      task = plained.takeIf { it.isNotEmpty() } ?: leaf
    }
    // Drops the first path segment, so "repo/src/app" shows as "src/app".
    saved = wentInto?.replace(Regex("^[^/]+/"), "")?.let { text(it, 60) }?.takeIf { it.isNotEmpty() }
    val head =
      first
        ?: when {
          tool != null && task != null -> "$tool · $task"
          tool != null && saved != null -> "$tool · $saved"
          tool != null -> tool
          task != null -> task
          saved != null -> "Working in $saved"
          else -> "Working"
        }
    val shown = text(head, 160)
    // Keeps the postcondition true even if head shortens to nothing.
    val named = shown.ifEmpty { "Working" }
    check(ContractKind.POSTCONDITION, named.isNotEmpty()) { "a title" }
    return named
  }
}
