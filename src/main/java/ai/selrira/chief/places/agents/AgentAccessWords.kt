package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ManagedState
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/** The full computer access choice and its wording. */
object AgentAccessWords {

  /** How long access lasts: the label shown, then the value sent. */
  val LASTS = listOf("Until I turn it off" to "until_off", "For 7 days" to "week")

  /** Whether Codex still needs full access: not for someone else's, not when granted, not when Codex is restricted. */
  fun codexNeedsFullAccess(state: ManagedState?, someoneElses: Boolean = false): Boolean =
    !someoneElses && state?.access?.full != true && state?.restrictedHarnesses?.contains("codex") != true

  fun harnessName(harness: String): String {
    // Only these two harnesses pass. After the check, anything other than "codex" is named Claude
    // Code.
    pre(harness == "claude" || harness == "codex") { "Claude Code or Codex" }
    return if (harness == "codex") "Codex" else "Claude Code"
  }

  /**
   * An empty name would read "Give  full computer access?".
   */
  fun title(agent: String): String {
    pre(agent.isNotEmpty()) { "an agent by name" }
    return "Give $agent full computer access?"
  }

  /** What full access lets the agent do, spoken to the person granting it. */
  fun words(agent: String, computer: String, harness: String): String {
    // The harness is checked by harnessName, not here.
    pre(agent.isNotEmpty() && computer.isNotEmpty()) { "an agent and a computer, by name" }
    return "$agent works on $computer the way " +
      "${harnessName(harness)} does when you run it yourself: any file you can open, any command, the internet, " +
      "and any account that computer is signed in to, Chief included. It can delete things, send things " +
      "as you and spend your money, and it can happen while you're away. Chief can't hold it to the caps " +
      "you give it here, and an email or page it reads could try to steer it. For an agent you'd hand " +
      "your unlocked computer."
  }

  /**
   * Both names appear in the button, so neither may be empty.
   */
  fun button(agent: String, computer: String): String {
    pre(agent.isNotEmpty() && computer.isNotEmpty()) { "an agent and a computer, by name" }
    return "Give $agent full access to $computer"
  }

  /** The words plus what Chief records and how to turn it off; at most 4000 characters. */
  fun shown(agent: String, computer: String, harness: String): String {
    // Everything here is fixed text apart from the agent and computer names, so only long names
    // can push past the limit.
    val s = words(agent, computer, harness) +
      " Chief records who asked, their exact words, which machine and account, the start and stop, the report " +
      "and each Chief tool call. It can't show what a script ran, what changed on the computer, network use, " +
      "or what a shell erased. You can turn it off at any time. That stops a run it has under way, though a " +
      "program that run set going on its own may keep going."
    // The result must be 4000 characters or fewer, or the postcondition fails.
    post(s.length <= 4000) { "within what a mark keeps" }
    return s
  }
}
