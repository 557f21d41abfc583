/*
 * Holds one grant as its wording and an optional expiry. of() parses it from JSON and drops
 * entries without non-empty words. Equality and hashing cover both fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One grant a person holds, told in words.
 */
class AccessPersonGrant(
  val words: String,
  /** When the grant expires, if it does. */
  val expiresAt: Instant?,
) {
  init {
    pre(words.isNotEmpty()) { "a grant says what it is" }
  }

  companion object {
    public fun of(value: JsonElement): AccessPersonGrant? {
      // Empty or missing words give null here, so every parsed grant meets the constructor check.
      // Whatever ChatJson.date returns for expiresAt, null included, is kept as is.
      val words = ChatJson.text(value["words"])?.takeIf { it.isNotEmpty() } ?: return null
      return AccessPersonGrant(words, ChatJson.date(value["expiresAt"]))
    }
  }

  override fun equals(other: Any?): Boolean = this === other ||
    (other is AccessPersonGrant && words == other.words && expiresAt == other.expiresAt)

  /**
   * With no expiry the hash is words.hashCode() * 31, since a null expiry counts as 0.
   */
  override fun hashCode(): Int {
    var result = words.hashCode()
    result = 31 * result + (expiresAt?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "AccessPersonGrant(" +
      "words=${words}, expiresAt=${expiresAt}" +
      ")"
}
