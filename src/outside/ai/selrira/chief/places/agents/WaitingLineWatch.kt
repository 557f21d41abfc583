package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentWaitingRow
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Active watch: polls the waiting list with growing backoff (3/2×, capped at 30s) until a row
 * that is not in the add baseline appears. Stops when the line is too old or the nap is cut
 * short, and marks the line stopped after 15 minutes.
 */
suspend fun waitingLineWatch(
    model: AgentsModel,
    what: String,
    wait: Ref.LongRef,
    began: Long,
    appearedRow: Ref.ObjectRef<AgentWaitingRow?>,
    api: ChiefApi,
    tooOld: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
) {
    // Seed the baseline before the first nap, so rows already waiting count as old rather than
    // newly appeared.
    if (model.addBaseline(what) == null) {
        val rows = waitingLineLook(api, what, tooOld)
        if (rows != null) model.noteAddBaseline(what, rows.map { it.ref }.toSet())
    }
    while (true) { if (tooOld.value) break
        if (!AgentsModel.nap(wait.element)) break
        // 900_000_000_000 ns is 15 minutes. This is checked after the nap, so sleeping time
        // counts.
        if (System.nanoTime() - began > 900_000_000_000L) { stopped.value = true; break }
        val rows = waitingLineLook(api, what, tooOld)
        val baseline = model.addBaseline(what)
        if (rows != null) {
            if (baseline != null) {
                val fresh = rows.firstOrNull { it.ref !in baseline }
                if (fresh != null) { appearedRow.element = fresh; break }
            } else {
                // no baseline yet: record the current rows as the baseline
                model.noteAddBaseline(what, rows.map { it.ref }.toSet())
            }
        }
        // For example, 2000, 3000, then 4500 ms, reaching the 30_000 cap within a few rounds.
        wait.element = minOf(wait.element * 3 / 2, 30_000L)
    }
}
