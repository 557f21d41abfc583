package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentActivity
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentWake
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.PillTone
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.max

/**
 * The words the Agents place uses, in one place.
 */
object AgentsWords {
  fun liveRun(run: AgentRun): String {
    val label = run.seq?.let { "Run #${it.toInt()}" } ?: "A run"
    val verb =
      when (run.state) {
        "closing" -> "is finishing"
        "placed" -> "is starting"
        "awaiting_machine" -> "is waiting for a machine"
        else -> "is running"
      }
    // A run awaiting a machine has none yet, so it gets no " on" suffix.
    val where = if (run.state == "awaiting_machine") "" else run.machine?.let { " on $it" }.orEmpty()
    val since = run.startedAt?.let { " · since ${time(it)}" }.orEmpty()
    return "$label $verb$where$since"
  }

  /** A run's plainest honest line: where it stands, or how it ended. */
  fun outcome(run: AgentRun): Pair<String, PillTone> {
    // A live run says only whether it is starting or running. Any closed reason is ignored until
    // it ends.
    if (run.isLive) return (if (run.state == "placed") "Starting" else "Running") to PillTone.INFO
    // A closed reason wins over the state. When both are null, the empty string falls through to
    // "Ended".
    return when (run.closedReason ?: run.state.orEmpty()) {
      "completed" -> "Done" to PillTone.OK
      "failed", "launch_failed" -> "Failed" to PillTone.BAD
      "launch_refused" -> "Failed" to PillTone.BAD
      "cancelled" -> "Cancelled" to PillTone.PLAIN
      "superseded" -> "Handed on" to PillTone.PLAIN
      "awaiting_machine" -> "Needs a machine" to PillTone.WARN
      "waiting_on_owner" -> "Waiting" to PillTone.WAITING
      else -> "Ended" to PillTone.PLAIN
    }
  }

  /** How long a span lasts, in its largest whole unit. */
  fun span(from: Instant, to: Instant): String {
    val seconds = Duration.between(from, to).seconds
    // A span that runs backwards fails here rather than being clamped. Duration seconds round
    // down, so even half a second backwards gives -1 and fails.
    pre(seconds >= 0) { "a span runs forward" }
    return when {
      // Whole units are cut down, not rounded: 3725 s reads "1 hr" and 119 s reads "1 min".
      seconds >= 3600 -> "${seconds / 3600} hr"
      seconds >= 60 -> "${seconds / 60} min"
      else -> "$seconds sec"
    }
  }

  /** What a manual wake did, in words a person can act on rather than a delivery label. */
  fun wake(
    wake: AgentWake,
    handle: String,
  ): String {
    pre(handle.isNotEmpty()) { "the agent's name" }
    return when (wake.delivery) {
      "delivered_to_live_cycle" -> "$handle is running now; it takes this up in the run going on."
      "next_cycle" -> "$handle takes this up in its next scheduled run."
      "held" -> "$handle holds this until its budget allows another run."
      "disposed" -> "$handle had nothing left to do."
      "owed_until_resume" -> {
        // A fleet-wide pause is told apart from pausing this one agent, because resuming differs.
        if (wake.holdReason == "fleet_paused") {
          "All your agents are paused; $handle runs when you resume them."
        } else {
          "$handle is paused; it runs when you resume it."
        }
      }
      else -> {
        // An unknown delivery falls back to describing the run it placed, or to a bare waking line
        // when there is none.
        val run = wake.run ?: return "$handle is waking up."
        val nth = run.seq?.let { " #${it.toInt()}" }.orEmpty()
        val machine = run.machine?.let { " on $it" }.orEmpty()
        "Run$nth of $handle is starting$machine."
      }
    }
  }

  /** Why a run is in line, said as far as the record can say it. */
  fun waitReason(reason: String): String {
    val softened =
      reason
        .replace("cycle #", "run #")
        .replace("awaiting_machine", "waiting for a machine")
        .replaceFirstChar { it.uppercase() }
    // An empty reason stays empty after both steps, so it fails the postcondition below.
    val said = softened.ifEmpty { reason }
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "a reason" }
    return said
  }

  /** A sentence Chief wrote, with the place names it now uses instead of the old ones. */
  fun progress(summary: String): String {
    val said =
      summary
        .replace(" in Today.", " in Conversations.")
        .replace(Regex("""\s*\(chief [^)]*\)"""), "")
        .ifEmpty { summary }
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "a sentence" }
    return said
  }

  /**
   * A number of something, said the way people say it: "1 cap", "23 answers".
   */
  fun count(
    n: Int,
    noun: String,
  ): String {
    pre(n >= 0 && noun.isNotEmpty()) { "a count of something" }
    // The plural only appends "s", so zero reads "0 caps".
    return "$n $noun${if (n == 1) "" else "s"}"
  }

  /** What a connection limit says when it is spoken rather than sitting in a labelled field. */
  fun keys(limit: Int?): String =
    when {
      // A null limit means no limit, not zero.
      limit == null -> "May use all your connections"
      limit == 1 -> "May use 1 connection"
      else -> "May use $limit connections"
    }

  /**
   * The changed fields of a role, in words, so a person reads what was changed rather than that something was.
   * Unknown field names are split at capitals and underscores.
   */
  fun fields(names: List<String>): String {
    val order = listOf("purpose", "responsibilities", "schedule", "budget", "wakeByPeers", "twoWay")
    val rank = order.withIndex().associate { it.value to it.index }
    val words =
      names
        .sortedWith(compareBy({ rank[it] ?: order.size }, { it }))
        .mapNotNull {
          when (it) {
            "purpose" -> "what it is for"
            "responsibilities" -> "your standing words"
            "schedule" -> "its schedule"
            "budget" -> "its daily limits"
            "wakeByPeers" -> "whether other agents may request a run"
            "twoWay" -> "whether it answers you too"
            "profile" -> null
            else ->
              it
                .fold("") { acc, c -> acc + if (c.isUpperCase()) " ${c.lowercaseChar()}" else c.toString() }
                .replace("_", " ")
          }
        }.distinct()
    // Since "profile" is dropped and duplicates are merged, a list of only "profile" reads "the
    // change".
    val said =
      when (words.size) {
        0 -> "the change"
        1 -> words[0]
        else -> "${words.dropLast(1).joinToString(", ")} and ${words.last()}"
      }
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "the fields in words" }
    return said
  }

  /** A stopped run, said without the engine's own words for it. */
  fun stopped(
    run: AgentRun,
    agent: String?,
  ): String {
    val nth = run.seq?.let { " ${it.toInt()}" }.orEmpty()
    val said =
      "Run$nth stopped and settled as cancelled. Anything it had not finished returns to " +
        "${agent ?: (run.agent ?: "its agent")} for its next run."
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "words" }
    return said
  }

  /** How much access was taken away, said with the reassurance most worth giving. */
  fun revoked(
    handle: String,
    retired: Boolean,
    capCount: Int,
  ): String {
    pre(handle.isNotEmpty() && capCount >= 0) { "an agent, and a count of caps" }
    val own = if (retired) "$handle is retired. It runs no more, and what it did stays in its history." else "$handle is revoked. Its sign-in stops working now."
    val made = if (capCount > 0) " ${count(capCount, "cap")} it made ${if (capCount == 1) "was" else "were"} revoked too." else ""
    val said = "$own$made"
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "words" }
    return said
  }

  /** A harness name as a person uses it, not in the lowercase form the engine keeps for it. */
  fun harnessName(id: String): String {
    pre(id.isNotEmpty()) { "a harness is named by its id" }
    val name =
      mapOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "opencode" to "OpenCode",
        "kimi" to "Kimi",
        "antigravity" to "Antigravity",
        "muse" to "Muse",
      )[id] ?: id
    check(ContractKind.POSTCONDITION, name.isNotEmpty()) { "a harness has a name" }
    return name
  }

  /**
   * What happened, said in the place's own words. The entry names the record; its verb is the
   * engine's, so the place never shows it raw.
   */
  fun activity(event: AgentActivity): String =
    when {
      event.what == "run.started" -> "A run started"
      event.what == "run.finished" -> "A run finished"
      event.what == "run.failed" -> "A run failed"
      // The run verbs are matched exactly first. After that, a cap wins over a key when an event
      // names both.
      event.cap != null -> {
        val verb =
          when {
            // The verb is matched by substring, and "revoke" is tested before the making verbs.
            event.what.contains("revoke") -> "Revoked"
            listOf("make", "create", "author").any { event.what.contains(it) } -> "Made"
            else -> "Used"
          }
        "$verb ${event.cap.title}"
      }
      event.key != null -> {
        val verb = if (event.what.contains("try")) "Tried" else "Used"
        "$verb ${event.key.title}"
      }
      else ->
        event.what
          .replace(".", " ")
          .replace("_", " ")
          .ifEmpty { "Something happened" }
          .replaceFirstChar { it.uppercase() }
    }

  /** How an activity turned out, as a pill's label and tone. */
  fun outcome(event: AgentActivity): Pair<String, PillTone> =
    when (event.outcome) {
      "ok", "done" -> "Done" to PillTone.OK
      "failed" -> "Failed" to PillTone.BAD
      "denied" -> "Denied" to PillTone.BAD
      "waiting" -> "Waiting" to PillTone.WAITING
      else -> event.outcome.replaceFirstChar { it.uppercase() }.ifEmpty { "Done" } to PillTone.PLAIN
    }

  /** How long ago a moment was, said the short way. */
  fun ago(
    date: Instant,
    now: Instant,
  ): String {
    // A moment in the future is clamped to zero and reads "just now".
    val seconds = max(0L, Duration.between(date, now).seconds)
    val said =
      when {
        seconds < 60 -> "just now"
        seconds < 3600 -> "${seconds / 60} min ago"
        seconds < 86400 -> "${seconds / 3600} h ago"
        else -> time(date, now)
      }
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "how long ago" }
    return said
  }

  /** A time as it reads in a list: the clock for today, the weekday and clock within six days, the date otherwise. */
  fun time(
    date: Instant,
    now: Instant = Instant.now(),
  ): String {
    val zone = ZoneId.systemDefault()
    val at = date.atZone(zone)
    val today = now.atZone(zone).toLocalDate()
    // The span is absolute, so a moment up to six days ahead also gets a weekday.
    val span = Duration.between(date, now).abs().seconds
    val said =
      when {
        // "Today" is the calendar day in the system zone, tested before the six-day span.
        at.toLocalDate() == today -> at.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
        span < 6 * 86400 -> {
          val day = at.format(DateTimeFormatter.ofPattern("EEE", Locale.getDefault()))
          val clock = at.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
          "$day $clock"
        }
        else -> at.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
      }
    check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "a time in words" }
    return said
  }
}
