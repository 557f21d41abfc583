package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What a check found.
 *
 * [checkedAt] is the time as the wire gave it; [at] is its parse. [open] names the answers still
 * to look at by their place in the asking.
 *
 * One receipt's claims hold together, or it is null: `refused + answered <= asked`, and every
 * place in [open] lies inside the asking.
 */
public data class CheckReceipt(
    public val checkedAt: String,
    /** When the receipt was made, parsed once from [checkedAt]. */
    public val at: Instant,
    public val how: String,
    /** The questions asked. */
    public val asked: Int,
    public val refused: Int,
    public val answered: Int,
    /** How many answers need looking at — the number of places named in [open]. */
    public val toLook: Int,
    public val open: List<Int>,
    public val headline: String,
    public val detail: String,
) {

    init {
        pre(checkedAt.isNotEmpty() && asked >= 1 && refused >= 0 && answered >= 0 && refused + answered <= asked) {
            "a check, by when, with what it found"
        }
        pre(
            toLook == open.size &&
                open.all { it in 0 until asked },
        ) { "the answers still to look at, by their place" }
    }

    public companion object {

        public fun of(element: JsonElement?): CheckReceipt? {
            // Anything but a JSON object gives null.
            val obj = element as? JsonObject ?: return null
            val checkedAt = ChatJson.text(obj["checkedAt"]) ?: return null
            // The same field is read twice: once as the verbatim text and once as its parse. Both
            // must succeed.
            val at = ChatJson.date(obj["checkedAt"]) ?: return null
            // A receipt without at least one question asked is not a receipt.
            val asked = obj["asked"].int
                ?.takeIf { it >= 1 } ?: return null
            // A negative count becomes 0, and a missing one reads as 0. Neither is rejected.
            val refused = obj["refused"].int?.coerceAtLeast(0) ?: 0
            val answered = obj["answered"].int?.coerceAtLeast(0) ?: 0
            // Counts beyond what was asked make the whole receipt unreadable.
            if (refused + answered > asked) return null
            // Only places inside the asking are kept, each once.
            val open = obj["open"].array.orEmpty()
                .mapNotNull { it.int }
                .filter { it in 0 until asked }
                .distinct()
            // [toLook] is derived from [open], so the constructor's equality check always holds.
            // For example, with asked 3, open [0, 2, 2, 5, "x"] becomes [0, 2] and toLook is 2.
            return CheckReceipt(
                checkedAt = checkedAt,
                at = at,
                how = ChatJson.text(obj["how"]) ?: "questions",
                asked = asked,
                refused = refused,
                answered = answered,
                toLook = open.size,
                open = open,
                headline = ChatJson.text(obj["headline"])?.take(200) ?: "nothing to look at",
                detail = ChatJson.text(obj["detail"])?.take(400).orEmpty(),
            )
        }
    }
}
