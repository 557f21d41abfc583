/*
 * Wraps a suspending JourneyReporter flush in an object that callers invoke like a function.
 */
package ai.selrira.chief.app

import ai.selrira.chief.client.JourneyReporter

/**
 * Flushes the journey reporter.
 */
internal class AccountJourneyFlusher {
    suspend operator fun invoke() {
        JourneyReporter.flush()
    }
}
