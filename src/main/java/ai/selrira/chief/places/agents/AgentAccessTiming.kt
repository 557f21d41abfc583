package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.places.placeAttempt

import android.os.SystemClock

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Timing notes for the agent computer access journey, sent to Chief's perf endpoint.
 */
class AgentAccessTiming(private val api: ChiefApi, private val scope: CoroutineScope) {
  // The journey the notes belong to; a new one starts at "intent" or at a second save.
  private var journeyId = UUID.randomUUID().toString()
  // Whether this journey has already had a save.
  private var saveStarted = false
  // The last note sent. Each new note waits for it, so notes reach Chief in order.
  private var sending: Job? = null

  /** Notes a review phase; "ready" also notes the feedback and a successful terminal. */
  fun review(phase: String, number: Long) {
    // "intent" starts a new journey and clears the save flag, so the first save after it keeps
    // this id.
    if (phase == "intent") { journeyId = UUID.randomUUID().toString(); saveStarted = false }
    // Because notes are sent in order, "ready" reaches Chief as feedback, then ready, then a
    // success terminal, all with the same time.
    if (phase == "ready") note(journeyId, "review", "feedback", number)
    note(journeyId, "review", phase, number)
    if (phase == "ready") note(journeyId, "review", "terminal", number, "success")
  }

  /** Starts a new journey if this one already had a save, and returns the journey's id. */
  fun beginSave(): String {
    // The first save shares the review's journey. A second save in the same journey gets a fresh
    // id.
    if (saveStarted) journeyId = UUID.randomUUID().toString()
    saveStarted = true
    return journeyId
  }

  /**
   * Sends one timing note. The elapsed time is clamped to ten minutes, and "intent" always counts
   * as zero. The note is sent after the one already going.
   */
  fun note(id: String, step: String, phase: String, number: Long, outcome: String? = null) {
    // number is an elapsedRealtime mark. At 10_000 with mark 4_000 this gives 6000. A future mark
    // gives 0, and more than ten minutes gives 600000.
    val ms = if (phase == "intent") 0L else (SystemClock.elapsedRealtime() - number).coerceIn(0, 600_000)
    // Take the previous job before replacing it, so the chain waits on the right note.
    val before = sending
    sending = scope.launch {
      before?.join()
      placeAttempt { api.owner.post("/perf", ChiefJson.objectOf(
        "journey" to "action", "journeyId" to id, "operation" to "agent-computer-access",
        "step" to step, "phase" to phase, "ms" to ms, "mode" to "local", "outcome" to outcome), 3L) }
    }
  }
}
