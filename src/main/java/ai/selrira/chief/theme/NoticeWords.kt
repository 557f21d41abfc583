/*
 * Wraps a short description into user-facing notices for a failed or unconfirmed action.
 */
package ai.selrira.chief.theme

object NoticeWords {
    fun notDone(words: String): String = "Not done: $words. Chief stopped it when something went wrong."

    fun allowUnconfirmed(words: String): String = "Chief couldn't confirm this: $words. Check before you try again."
}
