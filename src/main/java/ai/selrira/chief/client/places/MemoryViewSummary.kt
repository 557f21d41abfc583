/*
 * Builds a summary of one memory view from a JSON value. It reads fields under "view", "version"
 * and "coverage", with fallbacks where a field is absent. The companion's `of` returns null when
 * no usable view key is found; otherwise the constructor checks the key, the id and the count.
 * `handle` is derived from the key and version on each read: key "notes" with version 2 gives
 * "v/notes@2".
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

public class MemoryViewSummary(
    public val id: String,
    public val viewKey: String,
    public val purpose: String?,
    public val freshness: String?,
    public val version: Int?,
    public val body: String?,
    public val publishedAt: String?,
    public val workOpen: Boolean,
    public val originals: Int,
    public val reviewedInputs: Int?,
    public val pendingInputs: Int?,
    public val nextReviewAt: String?,
    public val waitsForResponse: Boolean,
) {
    init {
        // A blank id or key fails here; `of` falls back to the key for the id, so only the key can
        // be empty.
        pre(viewKey.isNotEmpty() && id.isNotEmpty()) { "a view is named by its key" }
        pre(originals >= 0) { "a count is not negative" }
    }

    /** The view's handle, when a version exists. */
    public val handle: String? get() = version?.let { "v/$viewKey@$it" }

    public companion object {
        /** The summary in one value, or null where it names no view key. */
        public fun of(value: JsonElement): MemoryViewSummary? {
            val view = value.get("view")
            // A missing or empty view key returns null rather than reaching the constructor's
            // check.
            val viewKey = view.get("viewKey")?.string?.takeIf { it.isNotEmpty() } ?: return null
            val versionNode = value.get("version")
            // The review sits under coverage, or else under the version's insufficiency.
            val coverage = value.get("coverage")
            // A JSON null under coverage counts as absent, so the version's insufficiency review
            // is read instead.
            val review = coverage.get("review")?.takeUnless { it.isNull }
                ?: versionNode.get("insufficiency").get("review")
            // The original count is an array size or 0, so it never fails the non-negative check.
            return MemoryViewSummary(
                id = view.get("id")?.string?.takeIf { it.isNotEmpty() } ?: viewKey,
                viewKey = viewKey,
                purpose = review.get("request").get("purpose")?.string
                    ?: view.get("purpose")?.string,
                freshness = value.get("freshness")?.string,
                version = versionNode.get("version")?.int,
                body = versionNode.get("body")?.string,
                publishedAt = versionNode.get("publishedAt")?.string,
                workOpen = value.get("workOpen")?.bool == true,
                originals = value.get("originalRefs").array?.size ?: 0,
                reviewedInputs = review.get("reviewedCount")?.int?.takeIf {
                    // The reviewed count is kept only for explicit membership: 3 with membership
                    // "sampled" gives null.
                    review.get("membership")?.string == "explicit" && it >= 0
                },
                pendingInputs = coverage.get("pendingChanges").get("count")?.int?.takeIf { it >= 0 },
                nextReviewAt = review.get("nextEligibleAt")?.string,
                waitsForResponse = review.get("wakeConditions").array
                    ?.any { wake -> wake.get("kind")?.string == "response" } == true,
            )
        }
    }

}
