package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * The keys an agent is granted. `keyCeiling` is null for all keys, otherwise a non-negative
 * count, read from `keys` as a number or as the size of a list. `asksFirst` is false only when
 * `approvalMode` is exactly "auto".
 */
class AgentGrant(
  val keyCeiling: Int?,
  val asksFirst: Boolean,
  val maxCapTtlSeconds: Int?,
  val revoked: Boolean,
) {
  /** True when all keys are granted. */
  val allKeys: Boolean get() = keyCeiling == null

  init {
    pre(keyCeiling == null || keyCeiling >= 0) { "a ceiling is not negative" }
  }

  companion object {
    fun of(value: JsonElement): AgentGrant? {
      // A non-object value gives no grant.
      value.obj ?: return null
      // A negative number is ignored and falls through to the list size. When `keys` is neither a
      // non-negative number nor a list, the ceiling is null, which reads as all keys. For example,
      // `keys: -1` means all keys.
      val ceiling = value["keys"]?.int?.takeIf { it >= 0 }
        ?: value["keys"]?.array?.size
      // A missing `revoked` counts as not revoked.
      val revoked = value["revoked"]?.bool
      return AgentGrant(
        keyCeiling = ceiling,
        asksFirst = value["approvalMode"]?.string != "auto",
        maxCapTtlSeconds = value["maxCapTtlSeconds"]?.int,
        revoked = revoked ?: false,
      )
    }
  }
}
