package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What one `improve` turn came back with.
 *
 * Only the states this app can do something about have a case: it can apply a written change,
 * send a reply, or point at where a connection is added. Any other state becomes [Refused], in
 * the reply's own words when it has some.
 */
public sealed class ImproveStep {

    /** Chief made the change; [change] is what to review. */
    public class Written(val change: CapChangeView) : ImproveStep() {
        override fun equals(other: Any?): Boolean = other is Written && change == other.change
        override fun hashCode(): Int = change.hashCode()
        override fun toString(): String = "Written(change=$change)"
    }

    /** Chief needs another connection added first. [message] is Chief's own; [url], when given,
     *  is where to add it. */
    public class NeedsKey(public val message: String, public val url: String?) : ImproveStep() {
        override fun equals(other: Any?): Boolean =
            other is NeedsKey && message == other.message && url == other.url
        override fun hashCode(): Int = 31 * message.hashCode() + (url?.hashCode() ?: 0)
        override fun toString(): String = "NeedsKey(message=$message, url=$url)"
    }

    /** Chief asked a question instead of making the change; the answer is sent back into the
     *  session [sessionId]. */
    public class Question(
        public val sessionId: String,
        public val question: String,
        public val assumptions: List<String>,
    ) : ImproveStep() {
        /**
         * Only the session id and the question must be non-empty; assumptions may be an empty
         * list.
         */
        init {
            pre(sessionId.isNotEmpty() && question.isNotEmpty()) {
                "a question, with the session it is answered in"
            }
        }

        override fun equals(other: Any?): Boolean =
            other is Question && sessionId == other.sessionId && question == other.question &&
                assumptions == other.assumptions
        /**
         * This combines sessionId, question and assumptions in the same order as equals.
         */
        override fun hashCode(): Int =
            (31 * sessionId.hashCode() + question.hashCode()) * 31 + assumptions.hashCode()
        override fun toString(): String =
            "Question(sessionId=$sessionId, question=$question, assumptions=$assumptions)"
    }

    /** No change was made. [why] is Chief's own message for it; failing that, an error under
     *  `error.message` or the reply's `next`; failing all, a short fixed line. */
    public class Refused(public val why: String) : ImproveStep() {
        override fun equals(other: Any?): Boolean = other is Refused && why == other.why
        override fun hashCode(): Int = why.hashCode()
        override fun toString(): String = "Refused(why=$why)"
    }

    public companion object {
        /**
         * This never returns null. Every reply it cannot act on becomes a Refused, so the caller
         * always has something to show.
         */
        public fun of(answer: JsonElement): ImproveStep {
            /* The reply's own words for why nothing changed, or a fixed line. */
            fun refused(): Refused = Refused(
                ChatJson.text(answer.get("message"))
                    ?: ChatJson.text(answer.get("error").get("message"))
                    ?: ChatJson.text(answer.get("next"))
                    ?: "Chief didn't change it.",
            )

            // A written change that CapChangeView cannot read becomes Refused, not a null step. A
            // question with no sessionId returns Refused from of() itself, because that return
            // sits inside the Question argument. A missing question text falls back to a fixed
            // line, so it never fails the check in Question.
            return when (answer.get("status").string) {
                "written" -> CapChangeView.of(answer)?.let { Written(it) }
                    ?: Refused("Chief wrote a change it couldn't show.")
                "needs_key" -> NeedsKey(
                    ChatJson.text(answer.get("message")) ?: "Add a connection it needs first.",
                    ChatJson.text(answer.get("url")),
                )
                "question" -> Question(
                    ChatJson.text(answer.get("sessionId"))
                        ?: return Refused("Chief asked a question this app can't answer. Answer it on Chief's page."),
                    ChatJson.text(answer.get("question")) ?: "Chief has a question.",
                    (answer.get("assumptions").array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                )
                /* Anything else is reported in the reply's own words. */
                else -> refused()
            }
        }
    }
}
