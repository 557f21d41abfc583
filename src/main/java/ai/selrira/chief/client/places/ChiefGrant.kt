/*
 * Turns one grant object from Core's JSON into a checked ChiefGrant, or null when required fields
 * are missing or break its rules, and derives short display text from it. The companion's of reads
 * each field, accepting camelCase or snake_case keys for most multi-word fields, and drops
 * malformed optional IDs rather than failing. It applies the same preparation and
 * desired-operation rules that the init block then asserts. The computed properties turn the
 * action, resources and review state into labels, and reviewSupported decides whether a review can
 * be shown.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChatJson.text
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A grant read from Core's JSON, validated on construction. */
data class ChiefGrant(
    val id: String,
    val requester: String?,
    val requesterEmail: String?,
    val audience: String?,
    val action: String,
    val state: String,
    val duration: String?,
    val expiresAt: Instant?,
    val cardId: String?,
    val resources: List<String>,
    val sources: List<AccessSource>,
    val sourcesComplete: Boolean,
    val conversationId: String?,
    val boundExpiresAt: Instant?,
    val needsPreparation: Boolean,
    val desiredOperations: List<String>,
    /** The tool scope disclosed for review, if any. */
    val toolScope: ChiefToolScope?,
    val review: ChiefGrantReview?,
    val reviewRequired: Boolean,
    val capKind: String?,
) {
    init {
        // Only the id and the enumerated action and state are hard requirements; of lowercases the
        // id before it reaches this check.
        pre(ChatApi.isUuid(id)) { "a grant is named by its UUID" }
        pre(action in ACTIONS && state in STATES) { "an action and a state Core names" }
        pre(resources.size <= 100) { "at most 100 resources" }
        // At most six desired operations. When needsPreparation is set, the grant must be a
        // sources.use or tools.use request that is pending, denied or expired and carries no
        // sources, and a sources.use one must name at least one desired operation.
        pre(desiredOperations.size <= 6 && (!needsPreparation || ((action == "sources.use" || action == "tools.use") && state in NO_MATERIAL_STATES &&
            sources.isEmpty() && (action == "tools.use" || desiredOperations.isNotEmpty())))) { "only unprepared requests omit exact sources" }
        pre(sources.size <= 50) { "at most 50 connected keys" }
    }

    /** A short, readable name for the grant's action. */
    val scopeWords: String get() = when (action) {
        "sources.use" -> "Selected source access"
        "tools.use" -> "Exact tool access"
        "chief.invoke" -> "Private Chief tools and fleet"
        else -> "Selected saved-workstream status"
    }

    /** A short description of the resources the grant covers. */
    val resourceWords: String get() = if (action == "tools.use") when {
        // For tools.use, preparation takes precedence; a reviewable grant counts its tool scope's
        // rules, showing 0 when the scope or its rules are null.
        needsPreparation -> "Preparing the exact operation"
        reviewSupported -> "${toolScope?.rules?.size ?: 0} reviewed operations"
        else -> "Update required to review"
    } else if ("*" in resources) "All" else if (action == "sources.use")
        /**
         * A "*" resource has already returned "All" here. The count shows only for a complete
         * source list, with the plural chosen by count: 1 gives "1 connection", 3 gives "3
         * connections".
         */
        if (needsPreparation) "Preparation unavailable" else if (sourcesComplete) "${sources.size} connection${if (sources.size == 1) "" else "s"}" else "Scope incomplete"
    else "${resources.size} workstream${if (resources.size == 1) "" else "s"}"

    val pending: Boolean get() = state == "pending"
    val allowed: Boolean get() = state == "allowed"

    /**
     * Parses as (!reviewRequired && action != "tools.use") || (toolScope != null && review !=
     * null). Since of always sets reviewRequired for tools.use, such a grant qualifies only with
     * both scope and review present.
     */
    val reviewSupported: Boolean get() = !reviewRequired && action != "tools.use" || (toolScope != null && review != null)

    companion object {
        val ACTIONS = setOf("work.status", "chief.invoke", "sources.use", "tools.use")
        val STATES = setOf("pending", "allowed", "denied", "revoked", "expired")
        // States a grant that needs preparation may be in: STATES without allowed and revoked.
        private val NO_MATERIAL_STATES = setOf("pending", "denied", "expired")
        /** The tool scope version this client's review surface understands. */
        const val SUPPORTED_TOOL_MANIFEST_VERSION = 1

        // Reads a field under its camelCase key, falling back to the snake_case one.
        private fun ofField(value: JsonElement, primary: String, alias: String): JsonElement? = get(value, primary) ?: get(value, alias)

        fun of(value: JsonElement): ChiefGrant? {
            // A missing or invalid id, action or state rejects the whole grant; lowercasing lets
            // an upper-case UUID pass.
            val id = text(get(value, "id"))?.lowercase()?.takeIf(ChatApi::isUuid) ?: return null
            val action = text(get(value, "action"))?.takeIf { it in ACTIONS } ?: return null
            val state = text(get(value, "state"))?.takeIf { it in STATES } ?: return null
            val noMaterial = ofField(value, "needsPreparation", "needs_preparation").bool == true
            val rawDesired = ofField(value, "desiredOperations", "desired_operations").array ?: emptyList()
            val desiredOperations = rawDesired.mapNotNull { text(it)?.takeIf { operation -> operation in sourceOperations } }
            // Rejects more than six entries, any entry that is not text in sourceOperations, and
            // duplicates; two identical entries give size 2 but distinct size 1.
            if (rawDesired.size > 6 || desiredOperations.size != rawDesired.size || desiredOperations.distinct().size != desiredOperations.size) return null
            val sourcesArray = get(value, "sources").array
            // Only the first 50 entries are read and unparseable ones are dropped, so sources can
            // be shorter than the raw array.
            val sources = sourcesArray?.take(50)?.mapNotNull(AccessSource::of).orEmpty()
            // Mirrors the init preparation rule, but also requires the sources key to be present
            // as an empty array.
            if (noMaterial && ((action != "sources.use" && action != "tools.use") || state !in NO_MATERIAL_STATES || sourcesArray == null ||
                sourcesArray.isNotEmpty() || (action == "sources.use" && desiredOperations.isEmpty()))) return null
            // Needs 1 to 50 raw entries, every one parsed, with unique key IDs; an empty or
            // missing list is never complete.
            val sourcesComplete = sourcesArray != null && sourcesArray.size in 1..50 && sources.size == sourcesArray.size &&
                sources.map(AccessSource::keyId).distinct().size == sources.size
            val scope = ChiefToolScope.of(get(value, "scope"))
            val review = ChiefGrantReview.of(get(value, "review"))
            // Forced for tools.use, an explicit flag, a scopeVersion of 2 or more (missing counts
            // as 1), a scope version other than the supported one, or any review object; a scope
            // without a version key does not force it.
            val reviewRequired = action == "tools.use" || ofField(value, "reviewRequired", "review_required").bool == true ||
                (ofField(value, "scopeVersion", "scope_version").int ?: 1) >= 2 ||
                (get(get(value, "scope"), "version") != null && get(get(value, "scope"), "version").int != SUPPORTED_TOOL_MANIFEST_VERSION) ||
                get(value, "review").obj != null
            // Card and conversation IDs that are not UUIDs become null instead of rejecting the
            // grant; resources keep only text entries, capped at 100.
            return ChiefGrant(
                id, text(get(value, "requester")), text(ofField(value, "requesterEmail", "requester_email")), text(get(value, "audience")), action, state,
                text(get(value, "duration")), ChatJson.date(ofField(value, "expiresAt", "expires_at")), text(ofField(value, "cardId", "card_id"))?.lowercase()?.takeIf(ChatApi::isUuid),
                (get(value, "resources").array ?: emptyList()).mapNotNull(ChatJson::text).take(100), sources, sourcesComplete,
                text(ofField(value, "conversationId", "conversation_id"))?.lowercase()?.takeIf(ChatApi::isUuid),
                ChatJson.date(ofField(value, "boundExpiresAt", "bound_expires_at")), noMaterial, desiredOperations,
                scope, review, reviewRequired, text(ofField(value, "capKind", "cap_kind"))
            )
        }
    }
}
