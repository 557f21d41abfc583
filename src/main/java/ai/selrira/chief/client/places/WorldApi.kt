/*
 * Reads the World through tool calls and turns each answer into a domain value. Each suspend
 * method checks its arguments, builds a JSON argument object, awaits tools.call, then checks the
 * answer's shape, identities and sizes. Any failed check throws ChiefError.unreadable with the
 * tool's name. read and edition both build the scene through scene(), and edition also uses lease
 * to check its observed and expiry times. The class holds no mutable state, only the injected
 * ToolClient.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import java.time.Duration

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The World read through the Chief tools. Each method calls one tool,
 * checks the shape and identities of what comes back, and hands back
 * the domain value, or throws [ChiefError] when the answer is unreadable.
 */
class WorldApi(private val tools: ToolClient) {

  /**
   * The space is sent as spaceId, and scene() then requires a space scope with that id. A null
   * space requires the private scope.
   */
  suspend fun read(space: String?): WorldScene =
      scene(tools.call("chief_world_read", ChiefJson.objectOf("spaceId" to space)), space)

  /**
   * One page of what a subject touches, read from its focus block,
   * with the optional prose about it.
   */
  suspend fun focus(subject: String, cursor: String?, tz: String?): WorldFocus {
    // An empty subject, or one longer than 210 characters, fails the precondition before any call
    // is made.
    pre(subject.length in 1..210) { "a subject by its id" }
    pre(cursor == null || cursor.length in 1..400) { "a cursor from a focus page" }
    val args = ChiefJson.objectOf("subject" to subject, "cursor" to cursor, "tz" to tz)
    val value = tools.call("chief_world_read", args)
    // A focus that is missing or is not a JSON object is refused rather than read as empty.
    val focus = value["focus"] as? JsonObject ?: throw ChiefError.unreadable("chief_world_read")
    // The answer must echo the subject that was asked for. Its size is counted as the UTF-8 bytes
    // of the object serialized again, so a focus over 1,000,000 bytes is refused.
    if (
        focus["schema"].string != "chief.world.focus/1" ||
            focus["subject"].string != subject ||
            focus.toString().toByteArray(Charsets.UTF_8).size > 1_000_000
    ) {
      throw ChiefError.unreadable("chief_world_read")
    }
    // When a text block is present it must carry a readable "about".
    val about =
        value["text"]?.takeIf { !it.isNull }?.let { text ->
          val s = text["about"].string ?: throw ChiefError.unreadable("chief_world_read")
          // A present but empty about fails, as does one of 64,001 characters.
          if (s.length !in 1..64_000) throw ChiefError.unreadable("chief_world_read")
          s
        }
    // about is null when the text block is absent or is JSON null.
    return WorldFocus(subject = subject, focus = focus, about = about)
  }

  /**
   * The front of the World with its texts and land. [known] is a
   * revision the app already holds; the answer carries either a fresh
   * edition or word that the known one is unchanged, never both.
   */
  suspend fun edition(tz: String?, known: String?): WorldEditionRead {
    // The zone name and the known revision are checked before the call, so a malformed known value
    // never reaches the tool.
    pre(tz == null || tz.length in 1..64) { "a zone by its name" }
    pre(known == null || known.matches(HEX64)) { "a revision the app holds" }
    // land is always requested as true; a known of null asks for a fresh edition.
    val args =
        ChiefJson.objectOf("tz" to tz, "known" to known, "land" to true)
    val value = tools.call("chief_world_read", args)
    // The scene is read with a null space, so this answer must carry the private scope.
    val scene = scene(value, space = null)
    val text = value["text"] as? JsonObject ?: throw ChiefError.unreadable("chief_world_read")
    // Each of changes, waits and week must be a string of 1 to 64,000 characters. If any one is
    // missing, the whole answer is unreadable.
    for (key in listOf("changes", "waits", "week")) {
      val s = text[key].string
      if (s == null || s.length !in 1..64_000) throw ChiefError.unreadable("chief_world_read")
    }
    val editionRaw = value["edition"]?.takeIf { !it.isNull }
    val unchangedRaw = value["editionUnchanged"]?.takeIf { !it.isNull }
    // This refuses both "both present" and "both absent". For example, an edition with a null
    // editionUnchanged passes.
    if ((editionRaw == null) == (unchangedRaw == null)) {
      throw ChiefError.unreadable("chief_world_read")
    }
    val edition =
        (editionRaw as? JsonObject)?.let { raw ->
          val revision = word(raw, "revision", 64, false)
          // A missing memory status reads as null, which is not in the allowed set and so fails
          // the check.
          val memoryStatus = raw.get("memory")["status"].string
              if (raw["schema"].string != "chief.world.edition/1" ||
                  !revision.matches(HEX64) ||
                  memoryStatus !in setOf("ok", "unavailable") ||
                  raw.toString().toByteArray(Charsets.UTF_8).size > 1_500_000) {
            throw ChiefError.unreadable("chief_world_read")
          }
          // observedAt comes from lease, which also requires the expiry to fall after it and
          // within 30 seconds.
          WorldEdition(
              revision = revision,
              observedAt = lease(raw, "observedAt", "expiresAt"),
              expiresAt = word(raw, "expiresAt", 80, false),
              memoryAvailable = memoryStatus == "ok",
              wire = raw,
          )
        }
    if (editionRaw != null && edition == null) throw ChiefError.unreadable("chief_world_read")
    val unchanged =
        unchangedRaw?.let { raw ->
          val revision = word(raw, "revision", 64, false)
          // An unchanged answer must name exactly the revision the app sent. An unchanged answer
          // to a request with no known revision is therefore unreadable.
          if (known == null || revision != known) throw ChiefError.unreadable("chief_world_read")
          WorldEditionUnchanged(revision, lease(raw, "observedAt", "expiresAt"), word(raw, "expiresAt", 80, false))
        }
    // The land block is kept only in its exact shape with a hex inputs
    // hash; anything else is dropped rather than refused.
    val land =
        (value["land"] as? JsonObject)
            ?.takeIf {
              // The key set must match exactly. One extra key makes land null, but the rest of the
              // answer is kept.
              it.keys == setOf("format", "inputsHash", "body") &&
                  it["format"].string == "chief.world.land/1" &&
                  it["inputsHash"].string?.matches(HEX64) == true
            }
    val result = WorldEditionRead(scene, edition, unchanged, text, land)
    // Exactly one of the edition and the unchanged answer is present.
    post((result.edition == null) != (result.unchanged == null)) {
      "a renewal answers the edition or that it is unchanged"
    }
    return result
  }

  /**
   * The map on the surface, under the revision it drew. [positions] is
   * sent as given.
   */
  suspend fun seen(revision: String, positions: JsonObject): WorldSeen {
    // The revision must match HEX64 before the call is made.
    pre(revision.matches(HEX64)) { "the revision the map drew" }
    val value = tools.call("chief_world_seen", ChiefJson.objectOf("revision" to revision, "positions" to positions))
    val seenAt = value["seenAt"].string
    // A seenAt that ChiefTime.date cannot parse is refused, so the timestamp handed back always
    // parses.
    if (seenAt == null || ChiefTime.date(seenAt) == null) throw ChiefError.unreadable("chief_world_seen")
    // An absent or negative count is unreadable, not a zero.
    return WorldSeen(
        seenAt = seenAt,
        stored = value["stored"].bool ?: throw ChiefError.unreadable("chief_world_seen"),
        positionsStored = value["positionsStored"].int?.takeIf { n -> n >= 0 } ?: throw ChiefError.unreadable("chief_world_seen"),
        positionsDropped = value["positionsDropped"].int?.takeIf { n -> n >= 0 } ?: throw ChiefError.unreadable("chief_world_seen"),
    )
  }

  /** The observed time, once the expiry is shown to come after it and
   *  within 30 seconds of it. */
  fun lease(raw: JsonElement, observed: String, expires: String): String {
    // Both times pass through word with an 80-character limit before they are parsed.
    val o = word(raw, observed, 80, false)
    val e = word(raw, expires, 80, false)
    val oi = ChiefTime.date(o)
    val ei = ChiefTime.date(e)
    // Suppose the observed time is 12:00:00. An expiry of 12:00:30 passes, because 30,000 ms is
    // not over the limit. An expiry of 12:00:30.001 fails, and an equal time fails because isAfter
    // is false.
    if (oi == null || ei == null || !ei.isAfter(oi) ||
        Duration.between(oi, ei).toMillis() > 30_000) {
      throw ChiefError.unreadable("chief_world_read")
    }
    return o
  }

  fun scene(value: JsonElement, space: String?): WorldScene {
    val scene = value["scene"] ?: throw ChiefError.unreadable("chief_world_read")
    val scope = scene["scope"] ?: throw ChiefError.unreadable("chief_world_read")
    // Contexts, items and links are each read with their own row limit: 24, 200 and 400.
    val contexts = rows(scene, "contexts", 24).map {
      WorldContext(
          id = word(it, "id", 300, false),
          title = word(it, "title", 160, false),
          summary = word(it, "summary"),
          provenance = word(it, "provenance", 30, false),
          evidence = refs(it),
      )
    }
    val items = rows(scene, "items", 200).map {
      WorldItem(
          id = word(it, "id", 300, false),
          role = word(it, "role", 30, false),
          title = word(it, "title", 160, false),
          summary = word(it, "summary"),
          context = word(it, "context", 300, false),
          provenance = word(it, "provenance", 30, false),
          qualification = word(it, "qualification"),
          priority = optional(it, "priority", 500),
          horizon = optional(it, "horizon", 160),
          evidence = refs(it),
          href = optional(it, "href"),
          state = optional(it, "state"),
      )
    }
    val links = rows(scene, "links", 400).map {
      WorldConnection(
          id = word(it, "id", 400, false),
          from = word(it, "from", 300, false),
          to = word(it, "to", 300, false),
          label = word(it, "label", 160, false),
          provenance = word(it, "provenance", 30, false),
          qualification = word(it, "qualification"),
          evidence = refs(it),
      )
    }
    // Coverage is required even when all of its lists would be empty.
    val coverage = scene["coverage"] ?: throw ChiefError.unreadable("chief_world_read")

    // A coverage list holds plain strings of bounded length only.
    fun strings(element: JsonElement, key: String): List<String> =
        rows(element, key, 40).map {
          val string = it.string
          if (string == null || string.length > 4000) throw ChiefError.unreadable("chief_world_read")
          string
        }

    val coverageModel = WorldCoverage(
        acquired = strings(coverage, "acquired"),
        interpreted = strings(coverage, "interpreted"),
        gaps = strings(coverage, "gaps"),
        mapped = coverage["mapped"].int ?: -1,
        displayed = coverage["displayed"].int ?: -1,
        remaining = coverage["remaining"].int ?: -1,
    )
    // A missing schemaVersion becomes -1 and fails the check that it equals 1.
    val model = WorldScene(
        schemaVersion = scene["schemaVersion"].int ?: -1,
        scopeKind = word(scope, "kind", 20, false),
        scopeId = optional(scope, "id", 100),
        scopeLabel = word(scope, "label", 160, false),
        revision = word(scene, "revision", 64, false),
        observedAt = word(scene, "observedAt", 80, false),
        expiresAt = word(scene, "expiresAt", 80, false),
        status = word(scene, "status", 80, false),
        summary = word(scene, "summary"),
        contexts = contexts,
        items = items,
        links = links,
        coverage = coverageModel,
        wire = scene,
    )
    // These sets serve two purposes. Comparing a set's size with its list's size catches duplicate
    // ids, and links and items are checked against them.
    val itemIds = items.mapTo(HashSet()) { it.id }
    val contextIds = contexts.mapTo(HashSet()) { it.id }
    val validKinds = setOf("subject", "person", "agent", "artifact", "conversation", "decision", "intention", "cap", "space")
    val validProvenance = setOf("stated", "recorded", "suggested")
        // Take 3 items with mapped 10, displayed 3 and remaining 7: the coverage checks pass. An
        // href of "/a" passes, while "//x", "a" and "/a\b" fail. A link whose from equals its to
        // fails, as does a link naming an item that is not in the scene.
        val checked = model.schemaVersion == 1 &&
          model.scopeKind == (if (space == null) "private" else "space") &&
          model.scopeId == space && model.revision.length == 64 &&
          itemIds.size == items.size && contextIds.size == contexts.size &&
          links.mapTo(HashSet()) { it.id }.size == links.size &&
          ChiefTime.date(model.observedAt) != null &&
          ChiefTime.date(model.expiresAt) != null &&
          model.coverage.displayed == items.size &&
          model.coverage.mapped >= items.size &&
          model.coverage.remaining == model.coverage.mapped - items.size &&
          items.all { item ->
            item.role in validKinds && item.provenance in validProvenance &&
              item.context in contextIds && (item.href == null || (item.href.startsWith("/") && !item.href.startsWith("//") && '\\' !in item.href)) } &&
          links.all { link ->
            link.from in itemIds && link.to in itemIds && link.from != link.to &&
              link.provenance in validProvenance }
    // Only shape and identities are checked here; the wording is taken as given.
    if (!checked) throw ChiefError.unreadable("chief_world_read")
    // This holds after the uniqueness check above, so an answer with repeated item ids never gets
    // this far.
    post(itemIds.size == model.items.size) { "admitted unique finite World identities" }
    return model
  }
}
