package ai.selrira.chief.places.agents

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentDetail
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** What the grant registers about the keys the agent holds. */
internal class GrantKeys(detail: AgentDetail?) {
    private val listed: List<JsonElement>? = detail?.grant?.get("keyCeiling").array
    val read = detail?.grant?.get("keyCeiling") != null && detail.grant.get("maxCapTtlSeconds").int != null

    /** Whether the account permits all of them. */
    val all = listed == null
    /**
     * Ids missing or outside 1..40 characters are dropped, and duplicates collapse in the set.
     */
    val ids = listed?.mapNotNull { k -> k.get("keyId").string?.takeIf { id -> id.length in 1..40 } }?.toSet()
            ?: emptySet()
    /**
     * Unlike ids, names keep one entry per listed key, so the two counts can differ.
     */
    val names = (listed ?: emptyList()).map { k -> k.get("name").string ?: "A connection no longer here" }
    /**
     * Any mode but exactly "auto", including none, asks first.
     */
    val asksFirst = detail?.grant?.get("approvalMode").string != "auto"
    val heldUntilMs = detail?.grant?.get("keysHeld").string?.let { s ->
        // An unparsable date reads as no date.
        runCatching<Long> { Instant.parse(s).toEpochMilli() }.getOrNull()
    }
}
