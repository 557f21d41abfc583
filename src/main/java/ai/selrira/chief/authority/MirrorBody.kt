package ai.selrira.chief.authority

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The mirror body: a person's policy set and entity slice, bounded —
 * 50,000 entities, 256 schema files and 256 policy files.
 *
 * @property person the account's id; the sole principal
 * @property hash the loaded policy-set hash
 * @property schemas schema files
 * @property policies policy source files
 * @property entities the bounded entity slice
 */
class MirrorBody(
  val person: String,
  val hash: String,
  internal val schemas: JsonArray,
  internal val policies: JsonArray,
  internal val entities: JsonArray
) {
  init {
    // principal() uses this id as given; MirrorRead lowercases it first.
    pre(ChatApi.isUuid(person)) { "a person's id" }
    // Same pattern MirrorRead.of checks, so a reply hash that passed there passes here.
    pre(MirrorRead.HASH.matches(hash)) { "a policy hash" }
    // The same bounds MirrorRead.of checks on entities and files, so a body it builds passes here.
    pre(
      entities.size <= 50_000 &&
        schemas.size <= 256 &&
        policies.size <= 256
    ) { "a bounded mirror" }
  }

  /** The engine's load input. */
  fun loadRequest(): String = JsonObject(
    mapOf(
      "schemas" to schemas,
      "policies" to policies,
      "entities" to entities
    )
  ).toString()

  /** The person's entity UID, every question's principal. */
  fun principal(): String = AuthorityMirror.uid("Chief::Person", person)
}
