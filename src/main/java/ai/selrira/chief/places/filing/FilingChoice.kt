package ai.selrira.chief.places.filing

import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

/** The chooser's draft: the ticks mid-gesture, as a value with no view inside.
 *  Invariant: ticked ⊆ tracked · |ticked| ≤ 10 · none ⊕ projects.
 *  Ticks are kept in the tracked order, so toggling back produces the same draft and
 *  the displayed order never drifts with gesture history. [whole] says whether the
 *  whole conversation is filed rather than the burst alone. */
class FilingChoice private constructor(
    /** The chooser's universe: the tracked projects, in order. */
    val tracked: List<String>,
    val ticked: List<String>,
    val none: Boolean,
    val whole: Boolean,
) {
    init {
        // Checked on every construction, so every transition keeps the invariant.
        checkInvariant()
    }

    /** The same ticks, with the scope widened to the whole conversation or not. */
    fun moving(moveWhole: Boolean): FilingChoice {
        // Construction re-checks the invariant; only the scope flag changes.
        val next = FilingChoice(tracked, ticked, none, moveWhole)
        check(
            ContractKind.POSTCONDITION,
            next.whole == moveWhole && next.ticked == ticked,
        ) { "what moves" }
        return next
    }

    /** The scope the gate is asked about: the burst's conversation scope when widened,
     *  else the burst's own key. */
    fun scope(burst: BurstRow): String {
        // With whole set, the gate is asked about the conversation rather than the single burst.
        val claimed = if (whole) burst.conversationScope else burst.key
        check(ContractKind.POSTCONDITION, FilingIds.isScope(claimed)) { "a scope" }
        return claimed
    }

    /** Ticks or unticks [project]; ticking clears Not project work.
     *  Post:   |ticked| ≤ 10 · none ⊕ projects. */
    fun tick(project: String): FilingChoice {
        pre(project in tracked) { "a tracked project's row" }
        val next = when {
            // Unticking is always allowed, even at the cap.
            project in ticked -> FilingChoice(tracked, ticked - project, none, whole)
            // An eleventh tick returns this unchanged.
            ticked.size >= 10 -> this // cap reached: the gesture is a no-op
            else -> FilingChoice(
                tracked,
                tracked.filter { it in ticked || it == project },
                none = false,
                whole,
            )
        }
        check(
            ContractKind.POSTCONDITION,
            next.ticked.size <= 10 && (!next.none || next.ticked.isEmpty()),
        ) { "at most ten, never with Not project work" }
        return next
    }

    /** Toggles Not project work; choosing it un-ticks the projects. */
    fun tickNone(): FilingChoice {
        // Turning Not project work off keeps ticked as it is, which the invariant holds empty.
        val next = FilingChoice(tracked, if (none) ticked else emptyList(), !none, whole)
        check(
            ContractKind.POSTCONDITION,
            next.none != none && (!next.none || next.ticked.isEmpty()),
        ) { "Not project work alone" }
        return next
    }

    /**
     * Gates call(): with nothing chosen there is no call to make.
     */
    val ready: Boolean get() = none || ticked.isNotEmpty()

    /** The call for [burst]: the ticked projects, or Not project work. */
    fun call(burst: BurstRow): FilingCall {
        pre(ready) { "a project or Not project work is chosen" }
        return if (none) {
            FilingCall.NoProject(scope(burst))
        } else {
            FilingCall.File(scope(burst), ticked)
        }
    }

    companion object {
        /** The draft for [burst]: its filed projects that are tracked pre-ticked, in the
         *  tracked order and at most ten, Not project work if it was filed so, and the
         *  scope starting at the burst alone. */
        fun of(
            burst: BurstRow,
            tracked: List<String>,
        ): FilingChoice {
            pre(tracked.toSet().size == tracked.size) { "each tracked project once" }
            val call = burst.filed
            // No filed call, or one without projects, starts with no ticks.
            val callProjects: List<String> = call?.projects?.map { it.id } ?: emptyList()
            return FilingChoice(
                tracked,
                tracked.filter { it in callProjects }.take(10),
                none = call?.none == true,
                whole = false,
            )
        }
    }

    private fun checkInvariant() {
        invariant(tracked.toSet().size == tracked.size) { "each tracked project once" }
        invariant(ticked.size <= 10) { "at most ten ticked" }
        // Equality also rules out duplicate ticks and ticks out of tracked order.
        invariant(ticked == tracked.filter { it in ticked }) { "the ticks are tracked projects, in their order" }
        invariant(!none || ticked.isEmpty()) { "projects or Not project work, never both" }
    }
}
