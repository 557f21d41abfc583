package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One page of recall: the [passages], the [cursor] that resumes the next page, and the
 * coverage that tells whether any source was marked unavailable.
 */
class RecallPage(
    val passages: List<Passage>,
    val cursor: String?,
    private val coverage: JsonElement?,
) {
    /**
     * True only when some source has status "unavailable"; missing or non-object coverage reads as
     * false.
     */
    val partlyUnavailable: Boolean
        get() = coverage.obj?.values?.any { it["status"].string == "unavailable" } == true
}
