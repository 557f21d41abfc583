package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError

/**
 * Where an ask for a mailed sign-in code stands.
 */
sealed interface MailCodeAsk {
    /** Her server accepted the ask. */
    data object Sent : MailCodeAsk

    /** Her server refused, with its [error]. */
    class Refused(val error: ChiefError) : MailCodeAsk

    /** Nothing asked yet. */
    data object NotAsked : MailCodeAsk
}
