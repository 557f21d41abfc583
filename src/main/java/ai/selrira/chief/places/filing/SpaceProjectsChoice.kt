package ai.selrira.chief.places.filing

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

/**
 * The projects a Space files under, as the page edits them: the tracked projects, the saved ticks, the
 * current ticks and the box's mode.
 */
class SpaceProjectsChoice private constructor(
    private val tracked: List<String>,
    private val saved: List<String>,
    val ticked: List<String>,
    private val mode: String,
) {
    /**
     * Every instance is checked, including each one tick builds, so a bad mode or order fails
     * here.
     */
    init { checkInvariant() }

    /** Toggles a tracked project's tick; the ticks stay in the tracked order and number at most ten. */
    fun tick(project: String): SpaceProjectsChoice {
        pre(project in tracked) { "a tracked project's row" }
        val result =
            when {
                // Unticking is always allowed, even at the cap.
                project in ticked -> SpaceProjectsChoice(tracked, saved, ticked - project, mode)
                // At the cap a tick changes nothing.
                ticked.size >= 10 -> this
                else -> SpaceProjectsChoice(tracked, saved, tracked.filter { it in ticked || it == project }, mode)
            }
        check(ContractKind.POSTCONDITION, result.ticked.size <= 10) { "at most ten" }
        return result
    }

    /**
     * Both lists are kept in tracked order, so the same set of ticks compares equal.
     */
    val changed: Boolean get() = ticked != saved

    val line: String
        get() {
            val stated =
                when {
                    // The drifted line shows only until the ticks are edited. After that, one tick
                    // gives the single-project line, and zero or several give the per-stretch
                    // line.
                    mode == "drifted" && !changed ->
                        "This Space's chat has moved beyond its project, so Chief now files each stretch on its own."
                    ticked.size == 1 ->
                        "Chief files this Space's chat under it, and checks now and then that it still fits."
                    else ->
                        "Chief reads each stretch of chat and files it under the projects it is about, or under none."
                }
            check(
                ContractKind.POSTCONDITION,
                stated in
                    setOf(
                        "This Space's chat has moved beyond its project, so Chief now files each stretch on its own.",
                        "Chief files this Space's chat under it, and checks now and then that it still fits.",
                        "Chief reads each stretch of chat and files it under the projects it is about, or under none.",
                    ),
            ) { "one of the three lines" }
            return stated
        }

    companion object {
        /** A choice whose saved and current ticks are the named projects that are tracked, at most ten. */
        fun of(
            tracked: List<String>,
            named: List<String>,
            mode: String,
        ): SpaceProjectsChoice {
            // Duplicates are caught here as a precondition rather than later as an invariant.
            pre(tracked.toSet().size == tracked.size) { "each tracked project once" }
            // Named ids that are not tracked are dropped, and only the first ten in tracked order
            // are kept.
            val sorted = tracked.filter { it in named }.take(10)
            return SpaceProjectsChoice(tracked, sorted, sorted, mode)
        }
    }

    private fun checkInvariant() {
        invariant(tracked.toSet().size == tracked.size) { "each tracked project once" }
        // The cap and the order hold for every instance, not only after each transform.
        invariant(ticked == tracked.filter { it in ticked } && ticked.size <= 10) {
            "at most ten ticks, in the tracked order"
        }
        invariant(saved == tracked.filter { it in saved } && saved.size <= 10) { "the saved ones, in the tracked order" }
        invariant(mode in setOf("named", "classify", "drifted")) { "a mode the contract names" }
    }
}
