package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** Who was let in, in the words the chips use. */
internal fun shareWords(person: SpaceShareLink.Person): String {
  val who = if (person.kind == "member") "on Chief" else "guest"
  // Any status other than the three named ones reads as "came in".
  val result = "$who · ${when (person.status) {
      "joined" -> "joined"
      "waiting" -> "waiting for you to let them in"
      "declined" -> "not let in"
      else -> "came in"
    }}"
  check(
      ContractKind.POSTCONDITION,
      result.isNotEmpty(),
  ) { "shareWords(person) returns a non-empty string" }
  return result
}

/**
 * How the space is described: its tags plus the owner's own tags.
 */
internal fun tagWords(detail: SpaceDetail): String {
  val yours = if (detail.yourTags.isEmpty()) "" else "yours: ${detail.yourTags.joinToString(", ")}"
  // Empty parts are dropped before joining, so there is no stray " · ". For example, tags [a, b]
  // and yours [c] give "a, b · yours: c".
  val joined = listOf(detail.tags.joinToString(", "), yours)
      .filter { it.isNotEmpty() }
      .joinToString(" · ")
  // A detail without any tags still gets a non-empty label.
  val result = joined.ifEmpty { "None" }
  check(
      ContractKind.POSTCONDITION,
      result.isNotEmpty(),
  ) { "tagWords(detail) returns a non-blank label" }
  return result
}

/** Who is a member, and how many lives on the owner's roster. */
internal fun who(detail: SpaceDetail, people: SpacePeople?): String {
  val names = detail.members.map { SpaceWords.firstName(it.name) }
  val names2 = SpaceWords.together(names)
  // A missing roster counts as zero agents, so the agent count is left off.
  val agents = people?.primaryAgentCount ?: 0

  val calledAs = if (agents > 0) "$names2 · ${SpaceWords.counted(agents, "agent", "agents")}" else names2
  check(
      ContractKind.POSTCONDITION,
      calledAs.isNotEmpty(),
  ) { "who(detail, people) returns a non-blank label for any detail" }
  return calledAs
}

/**
 * Whether something in the space waits on the current user: an offer or request they may
 * decide, a proposal waiting for them, or, for a managed space with a live share link,
 * a person waiting to be let in.
 */
internal fun waitsOnYou(model: SpacesModel, id: String, detail: SpaceDetail): Boolean {
  val link = model.shareLinks[id]
  if (detail.offers.any { it.waiting && it.mayDecide }) return true
  if (detail.proposals.any { it.waitsForYou }) return true
  // A space with no entry in the requests map counts as having no requests.
  if ((model.requests[id] ?: emptyList()).any { it.waiting && it.mayDecide }) return true
  // Waiting people count only when the space is managed and its share link is live. Otherwise this
  // falls through to false.
  if (detail.manages && link != null && link.live) {
    return link.people.any { it.status == "waiting" }
  }
  return false
}
