/*
 * Holds one service key record read from a JSON reply and compares two records by value. The
 * companion's `of` turns a JSON element into a record, or into null when the record has no usable
 * id or handle, so callers must handle a null result. `equals`, `hashCode` and `toString` all
 * cover the same nine fields, so a new field has to be added to all three.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

public class HeldServiceKey(
    public val keyId: String,
    public val handle: String,
    public val name: String?,
    public val account: String?,
    public val wayId: String?,
    public val enabled: Boolean,
    public val status: KeyRecord.Status?,
    public val problem: String?,
    public val tools: Int?,
) {
    /**
     * Two records are equal only when every field matches, including the nullable ones, so a
     * record with a status is never equal to the same record without one.
     */
    override fun equals(other: Any?): Boolean =
        other is HeldServiceKey && keyId == other.keyId && handle == other.handle && name == other.name &&
            account == other.account && wayId == other.wayId && enabled == other.enabled &&
            status == other.status && problem == other.problem && tools == other.tools

    override fun hashCode(): Int {
        // The id and handle come first, then each later field is folded in by multiplying by 31; a
        // null field adds 0.
        var result = 31 * keyId.hashCode() + handle.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (account?.hashCode() ?: 0)
        result = 31 * result + (wayId?.hashCode() ?: 0)
        result = 31 * result + enabled.hashCode()
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (problem?.hashCode() ?: 0)
        result = 31 * result + (tools?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "HeldServiceKey(keyId=$keyId, handle=$handle, name=$name, account=$account, wayId=$wayId, " +
            "enabled=$enabled, status=$status, problem=$problem, tools=$tools)"

    public companion object {
        /** A record with no id or no handle is skipped; a status missing either of its parts is
         *  left out, a missing `enabled` counts as enabled, and a negative tool count is dropped. */
        public fun of(value: JsonElement): HeldServiceKey? {
            val id = ChatJson.text(value.get("keyId")) ?: return null
            val handle = ChatJson.text(value.get("handle")) ?: return null
            // The status is only built when both `words` and `kind` are present. For example,
            // `{"kind":"x"}` with no `words` leaves the status null.
            val status = ChatJson.text(value.get("status").get("words"))?.let { words ->
                ChatJson.text(value.get("status").get("kind"))?.let { kind -> KeyRecord.Status(kind, words) }
            }
            return HeldServiceKey(
                keyId = id,
                handle = handle,
                name = value.get("name").string,
                account = value.get("account").string,
                wayId = value.get("wayId").string,
                enabled = value.get("enabled").bool ?: true,
                status = status,
                problem = value.get("problem").string,
                tools = value.get("tools").int?.takeIf { it >= 0 },
            )
        }
    }
}
