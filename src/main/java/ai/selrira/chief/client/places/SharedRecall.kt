package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A page of what spaces know: passages to cite, each behind its handle.
 */
data class SharedRecall(
  /** The handles to cite. */
  val handles: List<String>,
  /** The passages themselves, one per handle. */
  val passages: List<String>,
  /** Where each passage came from. */
  val sources: List<String>,
  /** What was skipped. */
  val skipped: List<String>,
  /** The cursor for the next page; null when there is none. */
  val next: String?,
) {
  /**
   * A page is never built with a handle count that differs from the passage count.
   */
  init {
    pre(handles.size == passages.size) { "a handle for each passage" }
  }

  companion object {
    /**
     * Returns null when the handles or passages are missing, malformed, of different lengths, or
     * when a handle is blank.
     */
    fun of(result: JsonElement): SharedRecall? {
      // The return inside map leaves of itself, so one non-string handle rejects the whole page.
      val handles = result["handles"].array?.map { it.string ?: return null } ?: return null
      val passages = result["passages"].array?.map { it.string ?: return null } ?: return null
      // Checked here so a mismatch yields null rather than failing the check in init.
      if (handles.size != passages.size) return null
      if (handles.any { it.isEmpty() }) return null
      // Sources are not held to the passage count. A non-string source becomes an empty string,
      // while non-string or empty skipped entries are dropped.
      return SharedRecall(
        handles = handles,
        passages = passages,
        sources = result["sources"].array.orEmpty().map { it.string.orEmpty() },
        skipped = result["skipped"].array.orEmpty().mapNotNull { it.string?.takeIf { s -> s.isNotEmpty() } },
        next = result["cursor"].string?.takeIf { it.isNotEmpty() },
      )
    }
  }
}
