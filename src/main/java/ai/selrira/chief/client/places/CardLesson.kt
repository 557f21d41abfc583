package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A `lesson_offer` stop: a lesson offered for you to decide on. The panel shows the line and the
 * answers it offers, and submits one back.
 */
class CardLesson private constructor(
    /** The line the lesson would hold. */
    val line: String,
    /** The longest the line may be, from 1 to 300. */
    val maxLine: Int,
    /** Which agent proposed it, as `@slug`, for display only. */
    private val proposer: String?,
    /** The option ids it offered, in the order of [ORDER]. Never empty. */
    private val offers: List<String>,
) {
    init {
        // A line built by of always passes: it is trimmed and non-empty, and its bound is forced
        // into 1..300.
        pre(line.isNotEmpty() && maxLine in 1..300) { "a line, and its bound" }
        pre(offers.isNotEmpty() && offers.all { it in ORDER }) { "the answers it offers" }
    }

    /** Who proposed the lesson, in the form the card writes everyone else. */
    val proposedBy: String? get() = proposer?.let { "Proposed by $it" }

    /** The line reduced to the text the field may hold: one line, and no longer than [maxLine]. */
    fun editable(text: String): String = text.replace(BREAKS, " ").take(maxLine)

    /** True when this offer presents [answer] as an option to choose. */
    fun offers(answer: String): Boolean = answer in offers

    companion object {

        /**
         * Fixes the order answers are shown in. An offered id outside this list never reaches a
         * card.
         */
        private val ORDER = listOf("accept", "edit", "no")
        private val BREAKS = Regex("[\r\n]+")
        private val SLUG = Regex("^[a-z0-9][a-z0-9-]{0,62}$")

        /** The offer from a stop, or nothing. A stop without a line or without an answer is no offer at
         * all, and one sent by the edge or the chief is not taken. */
        fun of(value: JsonElement): CardLesson? {
            // "type" is read only when "kind" gives no text.
            if ((ChatJson.text(value["kind"]) ?: ChatJson.text(value["type"])) != "lesson_offer") return null
            // Offers from these two sources are dropped before anything else is read.
            if (ChatJson.text(value["source"]).let { it == "edge" || it == "chief" }) return null
            val line = value["line"].string?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // A missing or out-of-range bound falls back to 300, so both 0 and 500 give 300.
            val bound = (value["max_line"] ?: value["maxLine"]).int?.takeIf { it in 1..300 } ?: 300
            val who = ChatJson.text(value["agent"]["slug"]) ?: ChatJson.text(value["slug"])
            // "@writer" becomes "writer". A slug that fails the pattern, such as one with
            // capitals, drops only the proposer, never the offer.
            val slug = who?.trimStart('@')?.takeIf { it.matches(SLUG) }
            val offered = mutableListOf<String>()
            for (option in value["options"].array ?: emptyList()) {
                ChatJson.text(option["id"])?.let(offered::add)
            }
            for (action in value["actions"].array ?: emptyList()) {
                action.string?.let(offered::add)
            }
            // Puts answers in ORDER and removes repeats. Options "no", "accept", "accept" give
            // "accept", "no".
            val shown = ORDER.filter { it in offered }
            // With no known answer left, this is no offer.
            if (shown.isEmpty()) return null
            return CardLesson(line, bound, slug?.let { "@$it" }, shown)
        }

        /** True when the error says a person has to answer. */
        fun needsPerson(error: ChiefError): Boolean =
            error.code == ChiefError.Code.NEEDS_PERSON ||
                (error.code == ChiefError.Code.NOT_ALLOWED && error.reason == "needs_person")
    }
}
