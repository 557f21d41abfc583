/*
 * One page of approval history: the parsed entries, the optional cursors next and nextAccess, and
 * an untyped access list. Equality and hashing compare all four fields; lists compare element by
 * element, in order.
 */
package ai.selrira.chief.client.places

class ApprovalHistoryPage(
    val entries: List<ApprovalHistoryEntry>,

    val next: String?,

    val access: List<*>?,

    val nextAccess: String?
) {
    override fun equals(other: Any?): Boolean = this === other || (other is ApprovalHistoryPage && entries == other.entries && next == other.next && access == other.access && nextAccess == other.nextAccess)

    override fun hashCode(): Int {
        var result = entries.hashCode()
        result = 31 * result + (next?.hashCode() ?: 0)
        result = 31 * result + (access?.hashCode() ?: 0)
        result = 31 * result + (nextAccess?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "ApprovalHistoryPage(entries=$entries, next=$next, access=$access, nextAccess=$nextAccess)"
}
