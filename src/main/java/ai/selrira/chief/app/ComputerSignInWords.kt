package ai.selrira.chief.app

/**
 * The wording shown before Chief on a computer is signed in as her, kept out of any composable
 * so it can be tested on its own.
 */
object ComputerSignInWords {
    /**
     * The guardrails she reads before she grants a computer sign-in. Stable wording, tested.
     */
    val LINES: List<String> = listOf(
        "Chief on that computer works as you, with your conversations, memory, agents and connections",
        "The code works once, for the next few minutes",
        "Chief on the computer asks before it signs in",
    )
}
