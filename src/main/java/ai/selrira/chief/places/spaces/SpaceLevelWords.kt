package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.client.places.PlaceSystemAgent
import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpaceSandboxLimits
import ai.selrira.chief.client.places.SpaceSessionFacts
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/** The space's agent rows, its level menu, its changing, and its consent words: said once.
 *
 *  The grouping order: the computers named first, then the other computers the agents are on,
 *  then the cloud, then any other group an agent names. */
object SpaceLevelWords {

  /** The levels' one-line words when the offer carries none, by level id. */
  val WORDS: Map<String, String> = mapOf(
    "here" to "Talk in this space and use its tools. \"Summarize this thread.\"",
    "memory" to "Also answer from what you share with this space. Asks before using anything private. \"What did we decide about deploys?\"",
    "folders" to "Also work on a computer, in folders you pick. \"Fix the failing test in my project.\"",
    "full_computer" to "Also work on that computer as a whole. Sandboxed by default: a workspace of its own, nothing of yours. Or the whole computer, by choice. \"Set up the new service.\"",
  )

  /** What it will do: work on the computer in a sandbox of its own. */
  val WILL_LINES: List<String> = listOf(
    "Work in a sandbox of its own on that computer: install tools and run anything there",
    "Use up to the CPUs, memory, disk and minutes above, each run cleared when it ends",
  )

  /** What it cannot reach: your files, apps, browser and keys stay out, and the internet is
   * reachable only through Chief. */
  val WONT_LINES: List<String> = listOf(
    "Reach your files, signed-in apps, browser or keys, or your other agents' work",
    "Reach the internet except through Chief; what goes through your connections asks only where your caps say so",
  )

  /**
   * Groups come in this order: the computers named first, then the other computers the agents are
   * on, then the cloud, then any group an agent names. Empty "On …" groups stay so a named
   * computer always shows; an empty cloud or custom group is dropped. Example: computers ["mac"],
   * one agent on "pi" and one in the cloud gives "On mac" (empty), "On pi", "In the cloud".
   */
  fun groups(agents: List<SpaceAgentChoice>, computers: List<String>): List<Pair<String, List<SpaceAgentChoice>>> {
    // An agent's own group wins over its computer; with neither it falls in the cloud.
    fun place(a: SpaceAgentChoice) = a.group ?: a.computer?.let { "On $it" } ?: "In the cloud"
    val order = computers.map { "On $it" } + agents.map(::place).filter { it.startsWith("On ") } + "In the cloud" +
      agents.map(::place)
    // distinct keeps the first place each group appears, which fixes the order above.
    val grouped = order.distinct()
      .map { group -> group to agents.filter { place(it) == group } }
      .filter { (group, members) -> members.isNotEmpty() || group.startsWith("On ") }
    // This holds because every agent's place is in the order list.
    check(ContractKind.POSTCONDITION, agents.all { a -> grouped.any { it.second.contains(a) } }) { "every agent in a group" }
    return grouped
  }

  /** A row's line of words: the words of a listed agent as the add screen gives them, else the
   * space's own agent's `placeLine`, else a system agent's place line, else the kind's fallback:
   * your Chief, answers when mentioned, or reads and posts here. */
  fun line(agent: SpaceAgentChoice, here: SpacePeople): String {
    // The agent is matched to the add screen's list ignoring case.
    val listed = here.bring.firstOrNull { it.agent.equals(agent.agent, ignoreCase = true) }?.let { AddAgentWords.line(it) }
    val place = if (agent.isChief) here.agents.firstOrNull { it.yours && it.isChief }?.placeLine
      else here.agent(agent.agent)?.placeLine
    // Each source is tried only when the one before gives null; the kind's fallback always yields
    // words.
    val words = listed ?: place ?: PlaceSystemAgent.placeLine(agent.kind, agent.wake, agent.name, agent.computer, null, null) ?: when {
      agent.isChief -> "Your Chief"
      agent.kind == "standing" -> "Answers when mentioned"
      else -> "Reads and posts here; finds mentions when it checks"
    }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
    return words
  }

  /** The add sheet's narrowing: every word of the query against the name, lowercase; the agents
   * kept in their order. */
  fun matching(agents: List<SpaceAgentChoice>, query: String): List<SpaceAgentChoice> {
    // A blank query gives no words, so every agent is kept.
    val words = query.trim().lowercase().split("\\s+".toRegex())
      .filter { it.isNotEmpty() }
    val r = agents.filter { a -> words.all { a.name.lowercase().contains(it) } }
    check(ContractKind.POSTCONDITION, r.all { it in agents } && (words.isNotEmpty() || r.size == agents.size)) { "only the agents given" }
    return r
  }

  /** A session row's line: the harness and folder, and whether it is here; an unnamed session
   * is told to name itself first. */
  fun sessionLine(choice: SpaceAgentChoice, session: SpaceSessionFacts): String {
    val work = listOfNotNull(session.harness, session.folder).joinToString(" · ") + " · running"
    val status = when {
      !session.named -> "name it first"
      // An agent here without a level is shown at "Here".
      choice.here -> "in this space at ${choice.level?.name ?: "Here"} · change level"
      else -> "not in this space yet"
    }
    return "$work · $status".also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" } }
  }

  /** A level offer's words: its own, else the words for its level. */
  fun words(offer: SpaceLevelOffer): String =
    offer.words.ifEmpty { WORDS[offer.level] ?: "" }.also {
      check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a level says what it means" }
    }

  /** What a computer with no sessions running shows. */
  fun nothingOn(computer: String): String {
    pre(computer.isNotEmpty()) { "a computer, by name" }
    return "Nothing running on $computer now. Start a session there and it shows here to name and add."
  }
  fun step(i: Int, words: String): String {
    // Only steps 1 to 3 exist.
    pre(i in 1..3 && words.isNotEmpty()) { "one of the three steps, in words" }
    return "$i · $words"
  }

  /** A level step's reason. */
  fun unlockReason(agent: String, level: String, space: String): String {
    pre(agent.isNotEmpty() && level.isNotEmpty() && space.isNotEmpty()) { "an agent, a level and a space, by name" }
    return "Give $agent $level in $space"
  }
  fun willAsk(agent: String): String {
    pre(agent.isNotEmpty()) { "an agent, by name" }
    return "They will be able to ask $agent to"
  }
  fun sandboxReason(agent: String, computer: String, space: String): String {
    pre(agent.isNotEmpty() && computer.isNotEmpty() && space.isNotEmpty()) { "an agent, a computer and a space, by name" }
    return "Let people in $space use $agent on $computer, sandboxed?"
  }

  /** The refusal's own words, reason and all. */
  fun cantSandbox(reason: String?): String = "can't sandbox: ${reason ?: "unknown"}"

  /** A harness's display name: "codex" and "claude" by their product names; everything else
   * passes through. */
  fun harnessName(harness: String): String {
    pre(harness.isNotEmpty()) { "a harness" }
    return when (harness) { "codex" -> "Codex"; "claude" -> "Claude Code"; else -> harness }
  }

  /** What sits under a route's title: the harness its work runs on. */
  fun runsOn(harness: String): String = "Its work runs on ${harnessName(harness)}, its own harness."

  /** Whether picking a route opens the folder ask, by the route's id. */
  fun opensAdd(level: String): Boolean = level == "folders" || level == "full_computer"

  /** A limit shown as a number: a whole value as a whole number, otherwise as a decimal. */
  fun number(n: Double): String {
    pre(n.isFinite()) { "a number" }
    // Whole values under a billion print without ".0": 4.0 gives "4", 2.5 gives "2.5", and 1e12
    // prints as a Double.
    return if (n == kotlin.math.round(n) && kotlin.math.abs(n) < 1e9) n.toLong().toString()
    else n.toString()
  }

  /** The sandbox limit fields, parsed: null when any does not read as a number or the limits
   * are not valid. */
  fun limits(cpus: String, memoryGb: String, minutes: String, diskGb: String): SpaceSandboxLimits? {
    // Any unreadable field gives null. CPUs and minutes must be whole numbers; memory and disk may
    // be decimals.
    val c = cpus.trim().toIntOrNull() ?: return null
    val r = memoryGb.trim().toDoubleOrNull() ?: return null
    val t = minutes.trim().toIntOrNull() ?: return null
    val d = diskGb.trim().toDoubleOrNull() ?: return null
    // Numbers that parse can still be out of range.
    if (!SpaceSandboxLimits.valid(c, r, t, d)) return null
    return SpaceSandboxLimits(c, r, t, d)
  }

  /** The mode a level opens on: sandboxed, unless the sandbox is offered but unavailable and
   * the whole computer is available. */
  fun defaultMode(offer: SpaceLevelOffer): String =
    when {
      // A missing sandboxed mode, or one whose availability is unknown, still opens sandboxed;
      // only an explicit false falls through.
      offer.mode("sandboxed")?.available != false -> "sandboxed"
      offer.mode("whole")?.available == true -> "whole"
      else -> "sandboxed"
    }

  /** The folder sheet's lines: trimmed, the blanks dropped, no two the same. */
  fun folders(text: String): List<String> {
    // Duplicates are removed after trimming, so " /a" and "/a" count as one, and the first is kept
    // in place.
    val out = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    post(out.all { it.isNotEmpty() }) { "no empty folder" }
    return out
  }

  /** The send's gate: one to a hundred folders, each an absolute path of at most 1000
   * characters. */
  fun foldersValid(folders: List<String>): Boolean {
    // An empty list fails, as does one over a hundred.
    if (folders.size !in 1..100) return false
    return folders.all { it.startsWith("/") && it.length <= 1000 }
  }

  /** A run count: a whole number from one to a thousand, nothing else. */
  fun runs(text: String): Int? =
    text.trim().toIntOrNull()?.takeIf { it in 1..1000 }

  /** Whether a change moves to a level earlier in the order of levels than the known one it
   * comes from. */
  fun lower(from: String?, to: String): Boolean {
    pre(to in AgentLevel.IDS) { "a known level" }
    // A null or unknown starting level never counts as lower.
    val f = from?.let { AgentLevel.IDS.indexOf(it) }?.takeIf { it >= 0 } ?: return false
    return AgentLevel.IDS.indexOf(to) < f
  }
}
