package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ChiefInstant
import ai.selrira.chief.client.places.ProjectSession
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SessionFiling
import ai.selrira.chief.client.places.SuggestionChoice
import ai.selrira.chief.client.places.TakeawayLine
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Everything a Projects row prints, each with a contract check on what it returns.
 */
object ProjectDisplay {

  // “May 29” within this year, “May 29, 2026” in other years. English-fixed.
  private val DAY_THIS_YEAR = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
  private val DAY_OTHER_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
  private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

  // A whole-day token, as opposed to an instant.
  private val DAY_ONLY = Regex("""^\d{4}-\d{2}-\d{2}$""")

  // “Chief filed it under” / “You filed it under”, or why it isn't filed yet.
  fun filedWords(f: SessionFiling, names: Map<String, String>): String {
    // A null id yields null, which leads to the "no project" words. A non-null id prefers the
    // filing's own projectName over the lookup in names.
    fun named(id: String?) = id?.let { f.projectName ?: names[it] ?: "a project of yours" }
    return when {
      f.by == "person" -> named(f.project)?.let { "You filed it under $it" } ?: "You filed it under no project"
      f.by == "repository" ->
        "Filed by its repository${f.repository?.let { ", $it" } ?: ""}" +
          (named(f.project)?.let { ", under $it" } ?: "")
      // The score is shown only when there is a project to name.
      f.by == "d1-ultra" ->
        named(f.project)?.let {
          "Chief filed it under $it" + (f.score?.let { s -> " (d1-ultra, ${score(s)})" } ?: "")
        } ?: "Chief filed it under no project"
      // The status is only consulted when by matches none of the known filers.
      f.status == "failed" -> "Chief's ask about where it belongs failed; it asks again"
      else -> "Chief hasn't asked where it belongs yet"
    }.also { words ->
      check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "how it is filed" }
    }
  }

  // How many sessions stand behind a suggestion and over which days, e.g.
  // “26 sessions, May 27 to May 29”; where it was found when none have been read.
  fun suggestionCounts(s: ProjectSuggestion): String {
    // This runs before the repository case, so a repository with no readings also shows where it
    // was found. A blank summary counts as missing.
    if (s.readings == 0) {
      val found = s.discoverySummary?.takeIf { it.isNotBlank() } ?: "Found on your computer"
      check(ContractKind.POSTCONDITION, found.isNotEmpty()) { "where it was found" }
      return found
    }
    if (s.isRepository) {
      // “26 sessions Chief learned from, the latest on May 29”, never the raw timestamp.
      val latest = s.lastDay?.let { ", the latest on ${dayWords(it)}" } ?: ""
      val repo = "${s.readings} session${if (s.readings == 1) "" else "s"} Chief learned from" + latest
      check(ContractKind.POSTCONDITION, repo.isNotEmpty()) { "its sessions in words" }
      return repo
    }
    val span = when {
      s.firstDay == null || s.lastDay == null -> ""
      s.firstDay == s.lastDay -> ", on ${dayWords(s.firstDay)}"
      else -> ", ${dayWords(s.firstDay)} to ${dayWords(s.lastDay)}"
    }
    val counts = "${s.readings} session${if (s.readings == 1) "" else "s"}$span"
    check(ContractKind.POSTCONDITION, counts.isNotEmpty()) { "its sessions in words" }
    return counts
  }

  // What the suggestion is called: its own name, else a plain fallback.
  fun suggestionTitle(s: ProjectSuggestion): String {
    // A non-null name wins even for a repository. repositoryName is used only when name is null.
    val title = s.name
      ?: if (s.isRepository) s.repositoryName ?: "A repository" else "Sessions that read alike"
    // An empty name is shown as a plain “A suggestion”, never empty.
    val shown = title.ifEmpty { "A suggestion" }
    check(ContractKind.POSTCONDITION, shown.isNotEmpty()) { "a name" }
    return shown
  }

  private const val SHORT_PROMPT = 140

  // Three lines about one session: what it is, when it was, and how it was filed.
  fun facts(s: ProjectSession, names: Map<String, String>): List<String> {
    val lines = listOf(
      "${harnessName(s.harness)}" +
        "${s.machine?.let { " on $it" } ?: ""}" +
        (s.folder?.let { " · $it" } ?: ""),
      "${whenWords(s)} · ${s.turns} turn${if (s.turns == 1) "" else "s"}",
      "${filedWords(s.filing, names)} · ${readWords(s.read)}" +
        if (s.lines > 0) " · ${s.lines} line${if (s.lines == 1) "" else "s"} of what Chief knows come from it" else "",
    )
    check(ContractKind.POSTCONDITION, lines.size == 3 && lines.all(String::isNotEmpty)) { "three lines of facts" }
    return lines
  }

  // A set-aside state in words; an unknown one is capitalized, a missing one reads “Set aside”.
  fun setAsideWord(reason: String?): String {
    val word = when (reason) {
      "rejected" -> "Not a project"
      "deferred" -> "Later"
      "merged" -> "Merged"
      "conflict" -> "Choices disagree"
      "reviewed" -> "Reviewed"
      else -> reason?.takeIf(String::isNotEmpty)?.let { it.replaceFirstChar { c -> c.uppercase() } }
    }
    val shown = word ?: "Set aside"
    check(ContractKind.POSTCONDITION, shown.isNotEmpty()) { "a word for the state" }
    return shown
  }

  // The harness and, when known, the near day of the session's latest activity.
  fun sessionWords(s: ProjectSession): String {
    val words = "${harnessName(s.harness)}${latest(s)?.let { " · ${nearDay(it)}" } ?: ""}"
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "its harness at least" }
    return words
  }

  // Why a choice can't last, by its kind; keyHeld is false when the project is no longer
  // one of yours.
  fun lastingWords(reason: String?, choice: SuggestionChoice, keyHeld: Boolean): String {
    // not_found is checked first, so it wins whatever keyHeld and choice are.
    val why = when {
      reason == "not_found" -> "something it names is gone"
      !keyHeld && choice == SuggestionChoice.TRACK -> "the project it created isn't one of yours any more (it was set aside), so its sessions can't be filed under it"
      !keyHeld -> "that project isn't one of yours any more, so its sessions can't be filed under it"
      // With the key held and a choice other than TRACK, the cause can't be told apart, so all
      // three possible causes are named.
      choice != SuggestionChoice.TRACK -> "that project isn't one of yours any more, already lists 10 repositories (the most one can), or the repository is listed on another project of yours"
      else -> "its repository is listed on another project of yours"
    }
    // When the key is not held, the words must never mention a repository. So the two !keyHeld
    // branches have to stay free of that word.
    check(ContractKind.POSTCONDITION, why.isNotEmpty() && (keyHeld || "repository" !in why)) { "why, by its kind" }
    return why
  }

  // The harness id spoken as the product it names; an unknown id with underscores as spaces.
  fun harnessName(harness: String): String {
    pre(harness.isNotEmpty()) { "a harness" }
    val name = mapOf(
      "claude_code" to "Claude Code",
      "codex" to "Codex",
      "opencode" to "OpenCode",
      "antigravity" to "Antigravity",
      "gemini" to "Gemini CLI",
    )[harness] ?: harness.replace('_', ' ')
    check(ContractKind.POSTCONDITION, name.isNotEmpty()) { "a name" }
    return name
  }

  // When the session ran: a range when both ends are known, else its start, else its day.
  fun whenWords(s: ProjectSession): String {
    // The system zone decides the local day, so one instant may read as different days on
    // different machines.
    val zone = ZoneId.systemDefault()
    val first = ChiefInstant.parse(s.firstAt)?.atZone(zone)
    val last = ChiefInstant.parse(s.lastAt)?.atZone(zone)
    // “May 29, 11:15”, “May 29, 10:41 to 11:15”, or across midnight
    // “May 29, 22:10 to May 30, 00:05”.
    fun at(z: ZonedDateTime) = "${dayOf(z.toLocalDate())}, ${z.format(TIME)}"
    val words = when {
      // Equal strings show a single time. A range on one local day repeats only the end's time,
      // e.g. "May 29, 10:41 to 11:15".
      first != null && last != null && s.firstAt != s.lastAt ->
        if (first.toLocalDate() == last.toLocalDate()) {
          "${at(first)} to ${last.format(TIME)}"
        } else {
          "${at(first)} to ${at(last)}"
        }
      first != null -> at(first)
      s.day != null -> dayWords(s.day)
      else -> "When unrecorded"
    }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "when, in words" }
    return words
  }

  // The session's first prompt, shortened, or a line saying there is none.
  fun promptOf(s: ProjectSession): String {
    val prompt = s.firstPrompt
    return if (prompt.isNullOrBlank()) "A session without a prompt Chief kept" else shortPrompt(prompt)
  }

  // The first line of a prompt, cut to 140 code points with an ellipsis.
  fun shortPrompt(text: String): String {
    // Only the first line is kept. \r\n is tried before \r, so a CRLF counts as one break, not
    // two.
    val first = text.split(Regex("""\r\n|\r|\n"""), limit = 2)[0].trim()
    val words = if (first.codePointCount(0, first.length) > SHORT_PROMPT) {
      // Cuts to 139 code points and adds the ellipsis, so the result is 140 with it. Counting code
      // points keeps a surrogate pair whole. trimEnd can drop trailing spaces, so the result may
      // be shorter.
      first.substring(0, first.offsetByCodePoints(0, SHORT_PROMPT - 1)).trimEnd() + "…"
    } else {
      first
    }
    // The result without its ellipsis must be a prefix of the first line. It is either cut with an
    // ellipsis or left exactly as it was.
    check(ContractKind.POSTCONDITION, first.startsWith(words.removeSuffix("…")) && (words.endsWith("…") || words == first)) {
      "the prompt's own first words"
    }
    return words
  }

  // Why a suggestion has no name yet, by its naming state.
  fun unnamedWords(naming: String): String {
    val words = when (naming) {
      "prompts_too_long" -> "Its sessions' first prompts are too long to read within what a name may cost"
      "capped" -> "Chief names it once today's spend on your sessions allows"
      "budget_spent" -> "Chief spent what one name may cost without getting a usable one"
      "no_key" -> "Naming isn't set up on this Chief"
      "switch_off" -> "Chief names these while your in-depth pass is on"
      "provider_down" -> "Chief couldn't reach the service that names these; it tries again"
      "no_prompt" -> "Chief couldn't read these sessions' first prompts to name them"
      "waiting" -> "Chief hasn't named it yet"
      else -> "Chief couldn't get a usable name for it yet"
    }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "why it is unnamed" }
    return words
  }

  // A tracked project's sessions this week and what Chief last learned of it, in words.
  fun summaryWords(summary: TrackedSummary?): String {
    val week = when (val w = summary?.week) {
      null -> null
      TrackedSummary.Week.Failed -> "Couldn't read its sessions this week"
      is TrackedSummary.Week.Counted ->
        if (w.n == 0) "No sessions this week"
        else "${w.n}${if (w.more) "+" else ""} session${if (w.n == 1 && !w.more) "" else "s"} this week"
    }
    val newest = when (val n = summary?.newest) {
      null -> null
      is TrackedSummary.Newest.Brief ->
        if (n.brief.lines == 0) "nothing learned yet"
        else n.brief.newestOn?.let { "last learned ${nearDay(it)}" } ?: "last learned on a day not recorded"
      TrackedSummary.Newest.Failed -> "couldn't read what Chief knows of it"
    }
    // When neither part is known, this falls back to a prompt to open it. When both are known,
    // they join, e.g. "3 sessions this week · last learned today".
    val words = listOfNotNull(week, newest).joinToString(" · ").ifEmpty { "Open it to see its sessions" }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
    return words
  }

  // A group's session count and the near day of its first session's latest activity.
  fun groupWords(group: UnfiledGroup): String {
    val sessions = group.sessions.size
    // Expects at least one session, since first() throws on an empty list. The day shown comes
    // from the first session only, not the latest across the group.
    val latestAt = latest(group.sessions.first())?.let { " · last ${nearDay(it)}" } ?: ""
    val words = "$sessions session${if (sessions == 1) "" else "s"}$latestAt"
    check(ContractKind.POSTCONDITION, words.startsWith("$sessions")) { "the count first" }
    return words
  }

  // Chief's best-scoring guess among the named projects, with its score.
  fun guess(s: ProjectSession, names: Map<String, String>): String? {
    // Only scores for named projects count, so names[best.first] below is always found. If none
    // are named, the result is null. Ties keep the first listed.
    val best = s.filing.scores
      .filter { it.first in names }
      .maxByOrNull { it.second } ?: return null
    return "Chief's closest guess: ${names[best.first]} (${score(best.second)})"
  }

  // The id of the best-scoring project among those offered.
  fun closest(s: ProjectSession, offered: List<String>): String? =
    s.filing.scores.filter { it.first in offered }.maxByOrNull { it.second }?.first

  /**
   * Locale.ROOT keeps the dot as the decimal separator everywhere, e.g. 0.876 gives "0.88".
   */
  private fun score(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

  private fun readWords(read: String?): String = when (read) {
    "read" -> "Chief has read it"
    "changed" -> "It changed since Chief read it"
    "failed" -> "Chief's reading of it failed"
    else -> "Chief hasn't read it"
  }

  /**
   * lastAt is used only when it parses as an instant and is not a bare day token. Otherwise day is
   * used, which may itself be null.
   */
  private fun latest(session: ProjectSession): String? =
    session.lastAt?.takeUnless { DAY_ONLY.matches(it) || ChiefInstant.parse(it) == null } ?: session.day

  // When the day happened, near words where they read easily: “today”, “yesterday”, or a
  // named day.
  fun nearDay(text: String): String {
    // Text that is neither a day token nor an instant is returned unchanged.
    val date = localDate(text) ?: return text
    val today = LocalDate.now()
    // A token carries no time of day, so it has no trustworthy "today" to be inside of.
    if (DAY_ONLY.matches(text)) return dayOf(date)
    return when (date) {
      today -> "today"
      today.minusDays(1) -> "yesterday"
      else -> dayOf(date)
    }
  }

  // A named day: “May 29” this year, “May 29, 2026” other years.
  private fun dayOf(date: LocalDate): String =
    date.format(if (date.year == LocalDate.now().year) DAY_THIS_YEAR else DAY_OTHER_YEAR)

  private fun localDate(value: String): LocalDate? {
    if (DAY_ONLY.matches(value)) {
      return try {
        LocalDate.parse(value)
      } catch (e: DateTimeParseException) {
        null
      }
    }
    return ChiefInstant.parse(value)?.atZone(ZoneId.systemDefault())?.let { it.toLocalDate() }
  }

  // A day token or an instant as a named day; text that is neither stays as it is.
  fun dayWords(text: String): String = localDate(text)?.let { dayOf(it) } ?: text

  // Whose words a line is and when they were said.
  fun lineDate(l: TakeawayLine): String = when {
    // A corrected line reads as your words even when it also came from outside.
    l.corrected -> "Your words" + (l.correctedOn?.let { ", corrected ${dayWords(it)}" } ?: "")
    // Words from outside are marked as someone else's.
    l.outside -> "From mail" + (l.fromSessionOn?.let { " on ${dayWords(it)}" } ?: "") +
      ": someone else's words"
    else -> l.fromSessionOn?.let { "From a session on ${dayWords(it)}" } ?: "Undated"
  }
}
