package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The stability check, stated like a receipt, plus a `questions` object when the
 * app asked questions: a lead, a receipt, what was asked (`max`/`suggested`/`refused`/`guests`),
 * whether it has [forms] and whether it has a [guestPage].
 */
data class CapCheck(
    val lead: String,
    val receipt: CheckReceipt?,
    val questions: Questions?,
    val forms: Boolean,
    val guestPage: Boolean,
) {
    init {
        pre(lead.isNotEmpty()) { "a check says what it is" }
    }

    /** [guests] are pairs of id and who they are. */
    data class Questions(
        val suggested: List<String>,
        val guests: List<Pair<String, String>>,
        val max: Int,
        val refused: String?,
    ) {
        init {
            pre(max >= 1 && suggested.size <= max) {
                "questions to start from, at most as many as it takes"
            }
        }
    }

    companion object {
        /** Reads the card; null if it is not an object or has no lead. */
        fun of(element: JsonElement?): CapCheck? {
            if (element !is JsonObject) return null
            val lead = ChatJson.text(element["lead"]) ?: return null
            val questions = element["questions"]?.let { q ->
                if (q !is JsonObject) return@let null
                // A missing max, or one outside 1..20, falls back to 5, so the Questions
                // precondition max >= 1 always holds for parsed cards.
                val max = q["max"].int?.takeIf { it in 1..20 } ?: 5
                val suggested = (q["suggested"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it)?.take(400) }.distinct().take(max)
                val guests = (q["guests"].array ?: emptyList()).mapNotNull { g ->
                    val id = ChatJson.text(g["id"]) ?: return@mapNotNull null
                    id to (ChatJson.text(g["who"]) ?: "A guest")
                }
                Questions(suggested, guests, max, ChatJson.text(q["refused"])?.take(600))
            }
            return CapCheck(
                lead = lead.take(600),
                receipt = CheckReceipt.of(element["receipt"]),
                questions = questions,
                forms = element["forms"].bool == true,
                guestPage = ChatJson.text(element["guestPage"]) != null,
            )
        }
    }
}
