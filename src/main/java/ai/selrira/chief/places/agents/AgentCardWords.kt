package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.AgentComputerAccess
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.ManagedTakenOn
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The agent card's wording.
 */
object AgentCardWords {
  /** The spaces the agent is in, with their levels, then its caps, on one line. */
  fun spacesCaps(spaces: List<AgentSpace>, caps: List<AgentCapCard>): String =
    (spaces.filter { it.here }.map { s -> s.name + (s.level?.name?.let { " ($it)" } ?: "") } + caps.map { it.label })
      .joinToString(" · ").ifEmpty { "In no space · only its own memory" }.also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "one line" } }

  /** Authority rungs: value, name, and what it lets the agent do. */
  val RUNGS = listOf(
    Triple("ask", "Ask first", "Always send you a card before adding any cap or reading more memory."),
    Triple("reads", "Auto-add read-only access", "May add read-only caps and sources you already read without asking."),
    Triple("full", "Auto-add on your accounts", "May take on read and write caps within its limits without asking."),
    Triple("evolving", "Can build its own caps", "May also write and dry-run new caps for itself on your accounts."))

  /** The rung's name, falling back to the first rung. */
  fun rung(value: String): String = (RUNGS.firstOrNull { it.first == value } ?: RUNGS.first()).second

  /**
   * An empty name would leave the sentence without a subject.
   */
  fun authority(name: String): String {
    pre(name.isNotEmpty()) { "the agent's name" }
    return "When $name needs something new later. Choose once so you aren't interrupted on every run. Never reaches other people, spending, or full computer access."
  }

  /**
   * An empty title would leave the button reading just "Allow ".
   */
  fun allow(title: String): String { pre(title.isNotEmpty()) { "a rung, named" }; return "Allow $title" }

  /** How many changes the agent took on without asking in the recent window. */
  fun takenOn(taken: ManagedTakenOn): String {
    // Exactly 7 days reads "this week". Any other window, such as 30, reads "in the last 30 days".
    val window = if (taken.days == 7) "this week" else "in the last ${taken.days} days"
    // 0 reads "nothing", 1 uses the singular, and every other count uses the plural.
    val what = when (taken.count) {
      0 -> "nothing $window"
      1 -> "1 change $window"
      else -> "${taken.count} changes $window"
    }
    return "Taken on without asking: $what"
  }

  /**
   * An empty name would read "What  can read".
   */
  fun canRead(name: String): String {
    pre(name.isNotEmpty()) { "the agent's name" }
    return "What $name can read"
  }

  /** How many items are selected, when known. */
  fun selected(n: Int?): String = if (n == null) "Selected" else "Selected ($n)"

  /**
   * The computer's name is put in possessive form, so it must be non-empty.
   */
  fun engineOrder(computer: String): String {
    pre(computer.isNotEmpty()) { "a computer, by name" }
    return "Uses $computer's AI engine order"
  }

  /**
   * A null or blank previous name falls back to "your computer". For example, "  " gives "Full
   * computer access on your computer".
   */
  fun fullOn(was: String?): String = "Full computer access on ${was?.takeIf { it.isNotBlank() } ?: "your computer"}"

  fun access(access: AgentComputerAccess?, someoneElses: Boolean): String = buildString {
    append(if (access?.full == true) "Full computer access" else "Only its caps")
    // Cloud backup is added only for someone else's agent without full access. For example, null
    // access with someoneElses set gives "Only its caps · Cloud backup".
    if (someoneElses && access?.full != true) append(" · Cloud backup")
  }
}
