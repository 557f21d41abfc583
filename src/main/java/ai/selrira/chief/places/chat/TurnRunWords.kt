package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadTurn

import java.time.Instant

/** The words that say how a turn runs and where. */
object TurnRunWords {

    /**
     * What a turn is running or waited on, or null when there is nothing to say.
     */
    fun status(turn: ThreadTurn, now: Instant?): String? = when {
        // The unknown state never returns null. It prefers the record's notice, then a fixed
        // sentence.
        turn.state == "unknown" ->
            turn.record.waitingNotice ?: "Chief cannot confirm whether this request is still running."
        else -> turn.progress?.delayWords(now)
    }

    fun where(turn: ThreadTurn): String = when {
        // Cloud wins over any machine name. A blank or missing name gives the generic phrase.
        turn.cloud -> "In the cloud"
        else -> turn.machine?.takeIf { it.isNotBlank() }?.let { "On your $it" }
            ?: "On one of your computers"
    }
}
