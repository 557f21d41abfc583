package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** The security page of one space, as the server answered it: the banner, the
 *  facts, the groups, the panel, what was given to you, and what always holds. */
data class SecurityView(
  val spaceId: String,
  val name: String,
  val now: String,
  val match: SecurityMatch,
  val status: String,
  val lead: String,
  val tone: String,
  val facts: SecurityFacts,
  val admin: Boolean,
  val beyondSwitchable: Boolean,
  val groups: List<SecurityGroup>,
  val panel: SecurityPanel,
  val givenToYou: List<String>,
  val always: List<String>,
  val unapplied: SecurityUnapplied?,
) {
  companion object {
    /** Decode the answer for the given space. Throws
     *  ChiefError.unreadable("chief_space_security") when the answer is for another
     *  space or lacks its time or its groups. */
    fun of(answer: JsonElement, spaceId: String): SecurityView {
      // A missing spaceId fails this check too, so an answer only decodes for the space asked for.
      if (ChatJson.text(answer["spaceId"]) != spaceId) {
        throw ChiefError.unreadable("chief_space_security")
      }
      val now = ChatJson.text(answer["now"]) ?: throw ChiefError.unreadable("chief_space_security")
      val rows = answer["groups"].array
        ?: throw ChiefError.unreadable("chief_space_security")
      // Rows that do not decode are dropped, and an empty groups array still decodes, giving no
      // groups.
      val decoded = rows.mapNotNull { SecurityGroup.of(it) }
      // Each group is kept once, the first time its id appears.
      val seen = mutableSetOf<String>()
      // Duplicates are removed after decoding, so an unreadable row never holds an id that a later
      // readable row carries.
      val unique = decoded.filter { seen.add(it.id) }
      // Missing banner parts default to empty text with tone "none"; admin and beyondSwitchable
      // are false unless given as true.
      return SecurityView(
        spaceId = spaceId,
        name = ChatJson.text(answer["name"]) ?: "This space",
        now = now,
        match = SecurityMatch.of(answer["match"]),
        status = ChatJson.text(answer["banner"]?.get("status")) ?: "",
        lead = ChatJson.text(answer["banner"]?.get("lead")) ?: "",
        tone = ChatJson.text(answer["banner"]?.get("tone")) ?: "none",
        facts = SecurityFacts.of(answer["facts"]),
        admin = answer["admin"].bool == true,
        beyondSwitchable = answer["beyondSwitchable"].bool == true,
        groups = unique,
        panel = SecurityPanel.of(answer["panel"]),
        givenToYou = (answer["givenToYou"].array ?: emptyList())
          .mapNotNull { ChatJson.text(it["words"]) },
        always = words(answer["always"]),
        unapplied = SecurityUnapplied.of(answer["unapplied"]),
      )
    }
  }
}
