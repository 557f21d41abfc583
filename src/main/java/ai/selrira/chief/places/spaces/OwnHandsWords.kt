package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceSandboxLimits
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The confirm the space opens when one of your agents needs your hands: a question, the
 * agent's ask, what it will do and what it won't.
 */
data class OwnHandsWords(
    /** "Let <people> use <agent> on <computer>, …?" */
    val title: String,
    /** the agent's ask, in [SpaceLevelWords.willAsk]'s words */
    val will: String,
    /** what it will do, ending with the runs-an-hour line */
    val willLines: List<String>,
    /** what it won't do: always two lines */
    val wontLines: List<String>,
) {
    init {
        // The folders path gives two will lines and the sandbox path gives three.
        // SpaceLevelWords.WONT_LINES must hold exactly two lines, or every sandboxed ask fails
        // here.
        pre(title.endsWith("?") && will.isNotEmpty() && willLines.size >= 2 && wontLines.size == 2) {
            "a question and both lists"
        }
    }

    companion object {

        /**
         * The words for one agent at one level: "folders" names the folders it may work in,
         * "full_computer" spells out the sandbox's limits.
         */
        fun of(
            people: List<String>, space: String, agent: String, level: String, computer: String,
            folders: List<String>, runsAnHour: Int, asksEachRun: Boolean, until: String?,
            limits: SpaceSandboxLimits?,
        ): OwnHandsWords {
            // Any level other than "folders" or "full_computer" fails here, so the else branch
            // below only sees "full_computer", with limits set.
            pre(
                agent.isNotEmpty() && computer.isNotEmpty() &&
                    (if (level == "full_computer") limits != null else level == "folders" && folders.isNotEmpty()),
            ) { "an agent, its computer, and its folders or its sandbox" }
            val to = people(people, space)
            val holdNote = if (asksEachRun) ", asking you before each run" else ""
            val untilNote = if (until == null) "until you stop it" else "until $until"
            // With 6 runs, asking each run and no end, this reads "Up to 6 runs an hour, asking
            // you before each run, until you stop it".
            val boundNote = "Up to $runsAnHour runs an hour$holdNote, $untilNote"
            // The agent's label is read mid-sentence, so a leading "Your" is lowercased.
            val yours = Regex("^Your ").replaceFirst(agent, "your ")
            val will = SpaceLevelWords.willAsk(yours)
            return if (level == "folders") {
                // For ["a", "b", "c"] the title says "a and 2 more"; the will line lists all
                // three.
                val where = if (folders.size == 1) folders[0] else "${folders[0]} and ${folders.size - 1} more"
                OwnHandsWords(
                    title = "Let $to use $yours on $computer, in $where?",
                    will = will,
                    willLines = listOf(
                        "Read and change files in ${folders.joinToString(", ")}, and run commands there",
                        boundNote,
                    ),
                    wontLines = listOf(
                        "Touch other folders on $computer",
                        "Use whatever is signed in on that computer; what goes through your connections asks only where your caps say so",
                    ),
                )
            } else {
                // Not null: the precondition required limits for "full_computer".
                val box = limits!!
                OwnHandsWords(
                    title = "Let $to use $yours on $computer, sandboxed?",
                    will = will,
                    willLines = listOf(
                        SpaceLevelWords.WILL_LINES[0],
                        "Use up to ${box.cpus} CPUs, ${SpaceLevelWords.number(box.memoryGb)} GB of memory, " +
                            "${SpaceLevelWords.number(box.diskGb)} GB of disk and ${box.minutes} minutes a run, " +
                            "each run cleared when it ends",
                        boundNote,
                    ),
                    wontLines = SpaceLevelWords.WONT_LINES,
                )
            }
        }

        /** Who the ask is for: up to three names spelled out, more than that counted, none as "people here". */
        fun people(names: List<String>, space: String): String {
            pre(space.isNotEmpty()) { "the space, by name" }
            // Blank names are dropped before counting, so ["", "Ann"] reads "Ann".
            val listed = names.filter { !it.isBlank() }
            val words = when {
                listed.isEmpty() -> "people here"
                listed.size == 1 -> listed[0]
                // ["A", "B", "C"] gives "A, B and C"; four or more are only counted, by the
                // space's name.
                listed.size <= 3 -> "${listed.dropLast(1).joinToString(", ")} and ${listed.last()}"
                else -> "everyone in $space (${listed.size} people)"
            }
            check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
            return words
        }
    }
}
