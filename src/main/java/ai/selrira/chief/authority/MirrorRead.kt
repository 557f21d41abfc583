package ai.selrira.chief.authority

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChatApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import java.util.Locale

/**
 * The result of reading a mirror reply. A case is constructed only by [of],
 * behind shape, bounds and hash checks, so an unchecked body cannot become a
 * [Whole]. Both cursor and hash are opaque ASCII tokens.
 */
sealed interface MirrorRead {
  /** One complete document. */
  class Whole(val document: MirrorDocument) : MirrorRead

  /** A reply marked `unchanged`. */
  class Unchanged(val cursor: String, val hash: String, val person: String) : MirrorRead

  /** The reply omits the policy files and no held body carries its hash. */
  data object NeedsPolicy : MirrorRead

  /** Unsupported version or not one complete, bounded shape. */
  data object Unreadable : MirrorRead

  companion object {
    /** Printable ASCII, 1 to 256 characters. */
    val TOKEN = Regex("^[\\x21-\\x7e]{1,256}\$")
    /**
     * Either case is accepted and never normalised, so hash comparisons are case-sensitive.
     */
    val HASH = Regex("^[0-9A-Fa-f]{1,128}\$")

    /**
     * Reads a version-1 reply. Policy files left out of the reply are taken
     * from [body] when its hash matches the reply's.
     */
    fun of(element: JsonElement?, body: MirrorBody?): MirrorRead {
      // Only version 1 is read. Another version, or a missing or non-token cursor, is Unreadable.
      val cursor = element["version"].int?.let { version -> version.takeIf { it == 1 }?.let { element["cursor"].string } }
        ?.takeIf(TOKEN::matches) ?: return Unreadable
      val hash = element["policy"]["hash"].string?.takeIf(HASH::matches) ?: return Unreadable
      // Locale.ROOT keeps lowercasing independent of the device locale, so the same UUID in any
      // case gives one id.
      val person = element["person"].string?.takeIf { ChatApi.isUuid(it) }?.lowercase(Locale.ROOT) ?: return Unreadable
      // Returned before entities and files are read, so an unchanged reply needs only version,
      // cursor, policy hash and person.
      if (element["unchanged"].bool == true) return Unchanged(cursor, hash, person)
      val entities = (element["entities"] as? JsonArray)?.takeIf { it.size <= 50_000 }
        ?: return Unreadable
      val schemas: JsonArray
      val policies: JsonArray
      // If either key is present, both must be valid file lists. A half-present policy is
      // Unreadable rather than filled from the held body.
      if (element["policy"]["schemas"] != null || element["policy"]["policies"] != null) {
        schemas = files(element["policy"]["schemas"]) ?: return Unreadable
        policies = files(element["policy"]["policies"]) ?: return Unreadable
      } else if (body == null || body.hash != hash) {
        return NeedsPolicy
      } else {
        schemas = body.schemas
        policies = body.policies
      }
      return Whole(
        MirrorDocument(
          cursor = cursor,
          body = MirrorBody(person, hash, schemas, policies, entities)
        )
      )
    }

    /** At most 256 files, each with a `name` and a `text` string; else null. */
    fun files(element: JsonElement?): JsonArray? {
      val files = (element as? JsonArray)?.takeIf { it.size <= 256 } ?: return null
      // An empty list passes; one entry lacking a `name` or `text` string rejects the whole list.
      return files.takeIf { file -> file.all { it["name"].string != null && it["text"].string != null } }
    }
  }
}
