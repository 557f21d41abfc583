package ai.selrira.chief.authority

import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A whole mirror body beside the cursor that names it.
 *
 * @property cursor the frontier this document names
 * @property body the whole body
 */
class MirrorDocument(
  val cursor: String,
  val body: MirrorBody
) {
  init {
    // at() builds a new document, so a later cursor must also match TOKEN.
    pre(MirrorRead.TOKEN.matches(cursor)) { "a bounded cursor" }
  }

  /** The same body at a later cursor. */
  fun at(next: String): MirrorDocument = MirrorDocument(next, body)

  /** The version-1 encoding. */
  fun json(): JsonObject = JsonObject(
    buildMap<String, JsonElement> {
      // Written in the shape MirrorRead.of reads. The policy files are always included and there
      // is no `unchanged` key, so re-reading this yields a Whole, never NeedsPolicy or Unchanged.
      put("version", JsonPrimitive(1))
      put("person", JsonPrimitive(body.person))
      put("cursor", JsonPrimitive(cursor))
      put(
        "policy",
        JsonObject(
          mapOf(
            "hash" to JsonPrimitive(body.hash),
            "schemas" to body.schemas,
            "policies" to body.policies
          )
        )
      )
      put("entities", body.entities)
    }
  )
}
