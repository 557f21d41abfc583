package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One named cap: an id, the label it is shown by, an optional note and when it expires.
 */
class AccessCap(
  val id: String,
  val label: String,
  val note: String?,
  val expiresAt: Instant?,
) {
  init {
    // Blank ids are refused, but a label of only spaces is allowed. of() checks the same two rules
    // first, so bad input gives null there instead of failing here.
    pre(id.isNotBlank() && label.isNotEmpty()) { "a cap is named" }
  }
  companion object {
    /**
     * Returns one cap, or `null` when its id is missing or blank or its label is missing or empty.
     */
    public fun of(value: JsonElement): AccessCap? {
      // An id that is missing or blank makes the whole cap null rather than reaching init.
      val id = ChatJson.text(value["id"])?.takeIf(String::isNotBlank) ?: return null
      val label = ChatJson.text(value["label"])?.takeIf { it.isNotEmpty() } ?: return null
      return AccessCap(
        id,
        label,
        ChatJson.text(value["note"]),
        ChatJson.date(value["expiresAt"]),
      )
    }
  }

  /**
   * Equality covers all four fields, and hashCode mixes the same four, so equal caps hash alike.
   */
  override fun equals(other: Any?): Boolean = this === other ||
    (other is AccessCap &&
      id == other.id &&
      label == other.label &&
      note == other.note &&
      expiresAt == other.expiresAt)

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + label.hashCode()
    result = 31 * result + (note?.hashCode() ?: 0)
    result = 31 * result + (expiresAt?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "AccessCap(" +
      "id=${id}, label=${label}, note=${note}, expiresAt=${expiresAt}" +
      ")"
}
