package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One step of turning an intent into a cap.
 *
 * A reply is exactly one of these cases: the `status` word is read in one place and selects
 * the case, so the answer is only read from the fields that case uses.
 */
sealed class AuthorStep {
    /** It drafted a cap and shows what it would do. */
    data class Preview(
        val versionId: String,
        val title: String,
        val summary: String?,
        val does: List<String>,
        val missingScopes: List<String>,
    ) : AuthorStep() { init { pre(versionId.isNotEmpty()) { "a preview names its version" } } }

    /** It made the cap. */
    data class Made(val capId: String, val title: String?) : AuthorStep() {
        /**
         * The parser returns Refused rather than building a Made when `cap.capId` is absent.
         */
        init { pre(capId.isNotEmpty()) { "a cap made has an id" } }
    }

    /** It needs a connection first, with where to add it when known. */
    data class NeedsKey(val message: String, val url: String?) : AuthorStep()

    /** It wants to know something before drafting, asked in the given session. */
    data class Question(
        val sessionId: String,
        val question: String,
        val assumptions: List<String>,
    ) : AuthorStep() {
        /**
         * The parser always fills `question` with default text, so only a missing session id can
         * stop a Question. The parser turns that into Refused instead.
         */
        init { pre(sessionId.isNotEmpty() && question.isNotEmpty()) { "a question, with the session it is answered in" } }
    }

    /** It would not. `declined` is set when the reply says so. */
    data class Refused(val why: String, val declined: Boolean) : AuthorStep()

    companion object {
        /**
         * A missing `status` falls to the last case, so an unknown or absent word always gives
         * Refused. Each `return` inside a case leaves `of` at once with a Refused, so a reply
         * without the id its case needs never reaches that case's constructor. In the last case
         * the message is taken from `message`, then `error.message`, then `next`, then the fixed
         * text. `declined` is true only when the reply holds a true value there.
         */
        fun of(answer: JsonElement): AuthorStep { return when (answer["status"].string) {
            "question" -> Question(
                sessionId = ChatJson.text(answer["sessionId"])
                    ?: return Refused("Chief asked a question this app can't answer. Answer it on Chief's page.", false),
                question = ChatJson.text(answer["question"]) ?: "Chief has a question.",
                assumptions = (answer["assumptions"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it) },
            )
            // The version id may sit at the root or under `preview`.
            "preview" -> Preview(
                versionId = ChatJson.text(answer["versionId"] ?: answer["preview"]["versionId"])
                    ?: return Refused("Chief wrote a cap it couldn't show.", false),
                title = ChatJson.text(answer["preview"]?.get("title")) ?: "Your cap",
                summary = ChatJson.text(answer["preview"]?.get("summary")),
                does = (answer["preview"]?.get("does").array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                missingScopes = (answer["preview"]?.get("missingScopes").array ?: emptyList())
                    .mapNotNull { ChatJson.text(it) },
            )
            "made" -> Made(
                capId = ChatJson.text(answer["cap"]?.get("capId"))
                    ?: return Refused("Chief made a cap it couldn't show. It's in your caps.", false),
                title = ChatJson.text(answer["cap"]?.get("title")),
            )
            "needs_key" -> NeedsKey(
                message = ChatJson.text(answer["message"]) ?: "Add a connection it needs first.",
                url = ChatJson.text(answer["url"]),
            )
            else -> Refused(
                why = ChatJson.text(answer["message"])
                    // A root error object may carry the message instead.
                    ?: ChatJson.text(answer["error"]?.get("message"))
                    ?: ChatJson.text(answer["next"])
                    ?: "Chief didn't make a cap of that.",
                declined = answer["declined"].bool == true,
            )
        } }
    }
}
