/*
 * Holds one person's read and delivery watermarks in a thread and builds them from wire JSON. The
 * companion's of reads camelCase or snake_case keys and normalizes the person and read sequence so
 * the init preconditions hold. Equality and hashing cover all five fields, so receipts match only
 * when every watermark matches.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** One person's delivery and read watermark, every fact the wire reports. */
public class ThreadReceipt(
    public val userId: String,
    public val readUpTo: String?,
    public val readSeq: Int?,
    public val deliveredUpTo: String?,
    public val deliveredSeq: Int?,
) {
    /**
     * Every construction, including of, must pass these preconditions, so parsers normalize values
     * before calling the constructor.
     */
    init {
        pre(userId.isNotEmpty() && userId == userId.lowercase()) { "a receipt names its person, lowercased" }
        pre(readSeq == null || readSeq >= 0) { "a read watermark is nonnegative" }
        pre(deliveredSeq == null || deliveredSeq >= 0) { "a delivery watermark is nonnegative" }
    }

    public override fun equals(other: Any?): Boolean = other is ThreadReceipt &&
        userId == other.userId && readUpTo == other.readUpTo && readSeq == other.readSeq &&
        deliveredUpTo == other.deliveredUpTo && deliveredSeq == other.deliveredSeq

    /**
     * Mirrors equals field by field, with null fields contributing 0, so equal receipts always
     * hash alike.
     */
    public override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + (readUpTo?.hashCode() ?: 0)
        result = 31 * result + (readSeq?.hashCode() ?: 0)
        result = 31 * result + (deliveredUpTo?.hashCode() ?: 0)
        result = 31 * result + (deliveredSeq?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String =
        "ThreadReceipt(userId=$userId, readUpTo=$readUpTo, readSeq=$readSeq, " +
                "deliveredUpTo=$deliveredUpTo, deliveredSeq=$deliveredSeq)"

    internal companion object {
        /**
         * Parse a receipt from the wire; `null` when the row names no person. The person is
         * lowercased, and a negative read watermark is dropped rather than kept.
         */
        fun of(value: JsonElement): ThreadReceipt? {
            // The camelCase key wins when both are present; a row with neither returns null
            // instead of a receipt.
            val rawUser = ChatJson.text(value["userId"]) ?: ChatJson.text(value["user_id"])
                ?: return null
            // Lowercasing here keeps the init lowercase check from rejecting a mixed-case id, for
            // example "AB12" becomes "ab12".
            val userId = rawUser.lowercase()
            // deliveredSeq is always null from this parser, and a read sequence of -3 becomes null
            // rather than failing the nonnegative check.
            return ThreadReceipt(
                userId = userId,
                readUpTo = ChatJson.text(value["upTo"]),
                readSeq = (ChatJson.int(value["upToSeq"]) ?: ChatJson.int(value["up_to_seq"]))
                    ?.takeIf { it >= 0 },
                deliveredUpTo = ChatJson.text(value["deliveredUpTo"]),
                deliveredSeq = null,
            )
        }
    }
}
