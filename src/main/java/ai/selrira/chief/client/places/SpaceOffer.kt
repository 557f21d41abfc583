package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One offer on a cap in a space, as parsed off the wire.
 *
 * [mayDecide] and [mayWithdraw] are the server's answers passed through; only a literal `true`
 * on the wire reads as granted.
 */
public class SpaceOffer(
    /** The offer's id; never empty. */
    public val id: String,
    /** `cap.title` — never empty; `"A cap"` when the wire omits it. */
    public val capTitle: String,
    /** `cap.summary` — optional. */
    public val capSummary: String?,
    /** `cap.turnsLeft` — optional; clamped ≥ 0. */
    public val capTurnsLeft: Int?,
    /** `cap.expiresAt` — when the cap expires. May be null. */
    public val capExpiresAt: Instant?,
    /** `by` — the offerer; `SpacePersonRef.someone` when the wire omits it. */
    public val by: SpacePersonRef,
    /** The offerer's note — optional. */
    public val why: String?,
    /** `status` — the wire's offer status; `"waiting"` when absent. */
    public val status: String,
    /** `createdAt` — when the offer was made. Optional. */
    public val createdAt: Instant?,
    /** `mayDecide` — whether the server lets this user decide the offer. */
    public val mayDecide: Boolean,
    /** `mayWithdraw` — whether the server lets this user withdraw the offer. */
    public val mayWithdraw: Boolean,
) {

    /**
     * Constructing with an empty id or cap title fails this precondition; `of` substitutes "A cap"
     * only when it reads the title as absent.
     */
    init {
        pre(id.isNotEmpty() && capTitle.isNotEmpty()) { "an offer names its cap" }
    }

    /**
     * Whether the offer is still open.
     *
     * `"pending"` is treated as the same state as `"waiting"`.
     */
    public val waiting: Boolean get() = status == "waiting" || status == "pending"

    /**
     * Every field is compared, the server's permissions included, so the same offer id with a
     * changed mayDecide or status is a different value. Keep this field list in step with hashCode
     * and toString.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpaceOffer) return false
        if (id != other.id) return false
        if (capTitle != other.capTitle) return false
        if (capSummary != other.capSummary) return false
        if (capTurnsLeft != other.capTurnsLeft) return false
        if (capExpiresAt != other.capExpiresAt) return false
        if (by != other.by) return false
        if (why != other.why) return false
        if (status != other.status) return false
        if (createdAt != other.createdAt) return false
        if (mayDecide != other.mayDecide) return false
        if (mayWithdraw != other.mayWithdraw) return false
        return true
    }

    /**
     * Uses the same fields as equals, in declaration order; a null field adds 0.
     */
    public override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + capTitle.hashCode()
        result = 31 * result + (capSummary?.hashCode() ?: 0)
        result = 31 * result + (capTurnsLeft?.hashCode() ?: 0)
        result = 31 * result + (capExpiresAt?.hashCode() ?: 0)
        result = 31 * result + by.hashCode()
        result = 31 * result + (why?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + mayDecide.hashCode()
        result = 31 * result + mayWithdraw.hashCode()
        return result
    }

    public override fun toString(): String =
        "SpaceOffer(id=$id, capTitle=$capTitle, capSummary=$capSummary, capTurnsLeft=$capTurnsLeft, " +
            "capExpiresAt=$capExpiresAt, by=$by, why=$why, status=$status, createdAt=$createdAt, " +
            "mayDecide=$mayDecide, mayWithdraw=$mayWithdraw)"

    public companion object {
        /** Parse one offer entry. `null` iff there is no `id`. */
        public fun of(value: JsonElement): SpaceOffer? {
            // With no id there is no offer. Returning null here means the id precondition is never
            // reached for that entry.
            val id = ChatJson.text(value["id"]) ?: return null
            val cap = value["cap"]
            // Defaults keep a sparse entry showable. A turnsLeft of -3 becomes 0, a missing status
            // reads as "waiting", and a missing offerer becomes SpacePersonRef.someone.
            return SpaceOffer(
                id = id,
                capTitle = ChatJson.text(cap["title"]) ?: "A cap",
                capSummary = ChatJson.text(cap["summary"]),
                capTurnsLeft = ChatJson.int(cap["turnsLeft"])?.coerceAtLeast(0),
                capExpiresAt = ChatJson.date(cap["expiresAt"]),
                by = SpacePersonRef.of(value["by"]) ?: SpacePersonRef.someone,
                why = ChatJson.text(value["why"]),
                status = ChatJson.text(value["status"]) ?: "waiting",
                createdAt = ChatJson.date(value["createdAt"]),
                // Only a literal `true` grants; absent or any other value reads as `false`.
                mayDecide = value["mayDecide"].bool == true,
                mayWithdraw = value["mayWithdraw"].bool == true,
            )
        }
    }
}
