/*
 * Holds one person's access view: their AccessLevel, grants, custom caps, treatment, summary, and
 * the access lines they give and receive, each list with an optional heading. of() reads a JSON
 * element and returns null when the id, name or level fails. It caps every list and several texts,
 * and each nested item goes through its own of() method, with unreadable items dropped. Equality
 * and hashing run over every field.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One person with their access level, their grants, and the access lines they give and are given.
 */
class AccessPerson(
  val id: String,
  val name: String,
  val email: String?,
  val level: AccessLevel,
  val why: String?,
  val grants: List<AccessPersonGrant>,
  val question: String?,
  val under: String?,
  val levelName: String?,
  val levelWords: String?,
  /** Names of custom caps; at most 50 are read. */
  val customCaps: List<String>,
  val treatment: PersonTreatment?,
  val youGiveHeading: String?,
  val youGive: List<AccessLine>,
  val givesYouHeading: String?,
  val givesYou: List<AccessLine>,
  /** A sentence, never empty when present. */
  val less: String?,
  val summary: AccessSummary?,
) {
  init {
    // Ids must be 1 to 64 characters with at least one non-space. of() applies the same test, so
    // every id it passes on meets this.
    pre(id.isNotBlank() && id.length <= 64 && name.isNotBlank()) { "a person is named" }
    // Each list is taken to 200 elements before mapNotNull, so the result never exceeds 200. For
    // example, 250 givesYou entries with 10 unreadable among the first 200 yield 190 lines.
    pre(youGive.size <= 200 && givesYou.size <= 200) { "at most 200 lines each way" }
    // less may be null, but when present it needs at least one character. The comparison with
    // false lets null through because null != false is true.
    pre(less?.isNotEmpty() != false) { "a sentence, when one is said" }
  }

  companion object {
    /** Returns one person, or `null` when the id, name or level is missing or invalid; lists and texts are cut to size. */
    public fun of(value: JsonElement): AccessPerson? {
      // Blank or over-long ids are rejected here rather than truncated. The headings and less are
      // cut to length instead.
      val id = ChatJson.text(value["id"])?.takeIf { it.isNotBlank() && it.length <= 64 } ?: return null
      val name = ChatJson.text(value["name"])?.takeIf { it.isNotBlank() } ?: return null
      // The level comes from the level text through AccessLevel.of. A missing or unrecognised
      // value makes the whole person null, so no partial person is built.
      val level = AccessLevel.of(ChatJson.text(value["level"])) ?: return null
      // Arguments are positional and must keep the constructor's order, including the two heading
      // and list pairs. customCaps keeps at most 50 entries, and mapNotNull drops those
      // ChatJson.text returns null for.
      return AccessPerson(
        id,
        name,
        ChatJson.text(value["email"]),
        level,
        ChatJson.text(value["why"]),
        value["grants"].array.orEmpty().take(200).mapNotNull(AccessPersonGrant::of),
        ChatJson.text(value["question"]),
        ChatJson.text(value["under"]),
        ChatJson.text(value["levelName"]),
        ChatJson.text(value["levelWords"]),
        value["customCaps"].array.orEmpty().take(50).mapNotNull(ChatJson::text),
        PersonTreatment.of(value["treatment"]),
        ChatJson.text(value["youGiveHeading"])?.take(200),
        value["youGive"].array.orEmpty().take(200).mapNotNull(AccessLine::of),
        ChatJson.text(value["givesYouHeading"])?.take(200),
        value["givesYou"].array.orEmpty().take(200).mapNotNull(AccessLine::of),
        ChatJson.text(value["less"])?.take(300),
        AccessSummary.of(value["summary"]),
      )
    }
  }

  /**
   * List fields compare by content, so grants and access lines are matched element by element
   * through their own equals.
   */
  override fun equals(other: Any?): Boolean = this === other ||
    (other is AccessPerson &&
      id == other.id &&
      name == other.name &&
      email == other.email &&
      level == other.level &&
      why == other.why &&
      grants == other.grants &&
      question == other.question &&
      under == other.under &&
      levelName == other.levelName &&
      levelWords == other.levelWords &&
      customCaps == other.customCaps &&
      treatment == other.treatment &&
      youGiveHeading == other.youGiveHeading &&
      youGive == other.youGive &&
      givesYouHeading == other.givesYouHeading &&
      givesYou == other.givesYou &&
      less == other.less &&
      summary == other.summary)

  /**
   * Each field is folded in as 31 times the running result plus its hash, with null optional
   * fields counting as 0. This keeps the hash consistent with equals.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + (email?.hashCode() ?: 0)
    result = 31 * result + level.hashCode()
    result = 31 * result + (why?.hashCode() ?: 0)
    result = 31 * result + grants.hashCode()
    result = 31 * result + (question?.hashCode() ?: 0)
    result = 31 * result + (under?.hashCode() ?: 0)
    result = 31 * result + (levelName?.hashCode() ?: 0)
    result = 31 * result + (levelWords?.hashCode() ?: 0)
    result = 31 * result + customCaps.hashCode()
    result = 31 * result + (treatment?.hashCode() ?: 0)
    result = 31 * result + (youGiveHeading?.hashCode() ?: 0)
    result = 31 * result + youGive.hashCode()
    result = 31 * result + (givesYouHeading?.hashCode() ?: 0)
    result = 31 * result + givesYou.hashCode()
    result = 31 * result + (less?.hashCode() ?: 0)
    result = 31 * result + (summary?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "AccessPerson(" +
      "id=${id}, name=${name}, email=${email}, level=${level}, why=${why}, grants=${grants}, question=${question}, under=${under}, levelName=${levelName}, levelWords=${levelWords}, customCaps=${customCaps}, treatment=${treatment}, youGiveHeading=${youGiveHeading}, youGive=${youGive}, givesYouHeading=${givesYouHeading}, givesYou=${givesYou}, less=${less}, summary=${summary}" +
      ")"
}
