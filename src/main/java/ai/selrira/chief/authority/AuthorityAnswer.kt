package ai.selrira.chief.authority

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One decided question. Only a literal `allow: true` admits an action and only
 * a literal `allow: false` denies; anything else is `Unknown`, so a failure is
 * never mistaken for a decision.
 */
sealed interface AuthorityAnswer {
  /** Neither allowed nor denied; `why` is at most 200 characters. */
  data class Unknown(val why: String) : AuthorityAnswer

  /** A literal `allow: false`. */
  data object Deny : AuthorityAnswer

  /** The only path to admission; `policy` is the reported policy, at most 200 characters. */
  data class Allow(val policy: String?) : AuthorityAnswer

  companion object {
    /** `{allow, policy}` strict, else `{unknown}`. */
    fun of(element: JsonElement): AuthorityAnswer {
      // Any `unknown` key, whatever its value, rules out both Allow and Deny, so a reply carrying
      // `unknown` beside `allow` stays Unknown.
      val unknown = element["unknown"]
      return if (unknown == null && element["allow"].bool == true) {
        Allow(element["policy"].string?.take(200))
      } else if (unknown == null && element["allow"].bool == false) {
        Deny
      } else {
        // Reached also when `allow` is missing or not a boolean; with no readable `unknown` string
        // the reason becomes "unreadable".
        Unknown(element["unknown"].string?.take(200) ?: "unreadable")
      }
    }
  }
}
