package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpaceDiscussion
import ai.selrira.chief.client.places.SpaceLogLine
import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.client.places.SpaceStreamEvent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Glyph
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlin.text.Regex

@Composable
fun Labelled(label: String, value: String) {
  pre(label.isNotEmpty() && value.isNotEmpty()) { "Labelled needs a label and a value" }
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Eyebrow(label)
    ChiefText(value, ChiefType.small, Chief.colors.text)
  }
}


@Composable
fun Lead(icon: ai.selrira.chief.theme.ChiefIcon) {
  Glyph(icon, size = 32.dp)
}


fun capLine(cap: SpaceCap): String {
  val parts = mutableListOf<String>()
  parts += if (cap.yours) "Yours" else SpaceWords.whose(cap.broughtBy.name, false)
  if (cap.givenTo != null) {
    val until = cap.givenUntil
    // The window is added only when the cap has an end date for its grantee.
    val window = if (until == null) "" else ", until ${SpaceWords.until(until)}"
    parts += "for ${SpaceWords.firstName(cap.givenTo.name)}'s agent alone$window"
  }
  cap.turnsLeft?.let { parts += "${SpaceWords.counted(it, "turn", "turns")} left" }
  if (cap.expiresAt != null) parts += "ends ${SpaceWords.until(cap.expiresAt)}"
  val line = parts.joinToString(" · ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a cap line is never empty" }
  return line
}


fun discussionLine(discussion: SpaceDiscussion): String {
  val parts = mutableListOf<String>()
  parts += if (discussion.startedBy == null) "A discussion" else "Started by ${SpaceWords.firstName(discussion.startedBy.name)}"
  if (discussion.lastAt != null) parts += "last message ${ChatTimes.friendly(discussion.lastAt)}"
  if (discussion.replies > 0) parts += SpaceWords.counted(discussion.replies, "reply", "replies")
  val line = parts.joinToString(" · ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a discussion line is never empty" }
  return line
}


fun discussionsWords(names: List<String>): String {
  pre(names.isNotEmpty()) { "discussionsWords needs at least one name" }
  val line = when {
    // One or two names are joined whole; beyond that two are shown, e.g. four names read "A, B and
    // 2 more".
    names.size <= 2 -> SpaceWords.together(names)
    else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
  }
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "discussion words are never empty" }
  return line
}


fun logWho(line: SpaceLogLine): String {
  val parts = mutableListOf(line.who)
  // The org is named only when the call did not go through a cap.
  if (line.callerCap == null && line.org != null) parts += line.org
  line.agent?.let { parts += it }
  line.capOrg?.let { parts += "cap of $it" }
  val text = parts.joinToString(" · ")
  check(ContractKind.POSTCONDITION, text.isNotEmpty()) { "a log caller line is never empty" }
  return text
}


fun memberLine(member: SpaceMember, people: SpacePeople?): String {
  var line = when {
    member.guest -> "Guest · name not verified"
    member.admin -> "Admin"
    else -> "Member"
  }
  // Guests stop at their role, so no agent names are ever added for them.
  if (member.guest) return line
  // Only the member's own primary agents are named after the role.
  val agents = (people?.agents ?: emptyList()).filter { it.owner.userId == member.id && it.primaryIdentity }
  val names = agents.map(SpaceWords::agentName)
  if (names.isNotEmpty()) line += " · " + names.joinToString(", ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a member line is never empty" }
  return line
}


fun sentence(event: SpaceStreamEvent, caller: String?): String {
  // The event reads as the caller's own when its person matches, ignoring case.
  val callerMe = caller != null && event.personId?.lowercase() == caller.lowercase()
  val doer = when {
    // With no person, an agent is still worded as the reader's own, whatever the caller is.
    event.person == null -> if (event.agent != null) "Your ${event.agent}" else "Someone"
    callerMe -> if (event.agent != null) "Your ${event.agent}" else "You"
    else -> if (event.agent != null) "${event.person}'s ${event.agent}" else event.person
  }
  // Any core event other than run.started or run.finished reads as "run failed". The core check
  // comes first, so a core event is never matched against the box or conversation names below.
  val act = when {
    event.source == "core" -> when {
      event.what == "run.started" -> "started a run"
      event.what == "run.finished" -> "finished a run"
      else -> "run failed"
    }
    event.what == "box.invite" -> "invited someone to the space"
    event.what.startsWith("box.join") || event.what.startsWith("box.accept") -> "joined the space"
    event.what == "box.cap.add" -> "put a cap in the space"
    event.what == "box.cap.remove" -> "took a cap out of the space"
    event.what.startsWith("box.") -> "changed the space"
    event.what.startsWith("conversation.") -> "wrote in the space"
    // A cap takes precedence over a key here, matching the `cap ?: key` choice of the object named
    // after the act.
    event.cap != null -> "used"
    event.key != null -> "called"
    else -> event.what.replace(Regex("[._:]"), " ")
  }
  val what = event.cap ?: event.key
  val line = listOfNotNull(doer, act, what).joinToString(" ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a stream sentence is never empty" }
  return line
}


fun shareLinkWords(link: SpaceShareLink): String {
  if (!link.live) return "No live link"
  // Guests are counted only among people who arrived, so guests never exceeds arrived.
  val guests = link.people.count { it.kind == "guest" && it.status !in listOf("declined", "waiting") }
  val arrived = link.people.count { it.status !in listOf("declined", "waiting") }
  val line = when {
    arrived == 0 -> "Nobody has come in through it yet"
    // When any guest arrived, only the guests are reported, e.g. 2 guests and 3 members read "2
    // guests".
    guests > 0 -> SpaceWords.counted(guests, "guest", "guests")
    else -> "${SpaceWords.counted(arrived, "person", "people")} came in"
  }
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "share link words are never empty" }
  return line
}
