/*
 * Declares the closed set of answers a notification can give: six data classes, so a `when` that
 * covers every one of them needs no else branch.
 */
package ai.selrira.chief.push

/** An answer given from a notification. */
sealed class PushAnswer {

    data class Card(val id: String, val option: String?, val text: String?) : PushAnswer()

    data class Reply(
        val conversation: String,
        val replyTo: String?,
        val text: String,
        val key: String,
    ) : PushAnswer()

    data class Wake(val agent: String) : PushAnswer()

    data class Quieter(val conversation: String) : PushAnswer()

    data class Done(val card: String) : PushAnswer()

    data class Open(val url: String?) : PushAnswer()
}
