package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Delta sync: the cursor to resume from and what changed since. */
class SyncAnswer(
    val cookie: String,
    /** Models replaced wholesale rather than patched. */
    val reset: Set<String>,
    /** Only puts and deletes. */
    val changes: List<SyncChange>,
) {
    companion object {
        val BOOT_MODELS = setOf(
            "person", "waiting", "space", "card", "board_item", "agent", "computer",
            "session", "cap", "connection", "setting",
        )

        /**
         * Reset names and changes for any model outside this set are dropped, not treated as
         * errors.
         */
        val MODELS = BOOT_MODELS + "memory_map"

        /** Models this client reads but never writes. */
        val READ_ONLY_MODELS = setOf("memory_map")

        /** `personal`, or `space:` plus a 26-character Crockford base32 id. */
        val MEMORY_SCOPE = Regex("""^(personal|space:[0-9A-HJKMNP-TV-Z]{26})$""")

        fun of(a: JsonElement): SyncAnswer {
            // An absent or non-integer version reads as null and is rejected too.
            val v = a["schema_version"].int
            // Schema versions 1 and 2 are both read.
            if (v != 1 && v != 2) throw ChiefError.unreadable("the sync answer")
            val cookie = a["cookie"].string
            // An empty cookie or one over 2000 characters makes the whole answer unreadable.
            if (cookie.isNullOrEmpty() || cookie.length > 2000) throw ChiefError.unreadable("the sync answer")
            // An absent changes array is unreadable, not an empty one.
            val changesArr = a["changes"].array ?: throw ChiefError.unreadable("the sync answer")
            return SyncAnswer(
                cookie = cookie,
                reset = ((a["reset"].array ?: emptyList<JsonElement>()).mapNotNull { it.string })
                    .filter { it in MODELS }.toSet(),
                changes = changesArr.mapNotNull { c ->
                    val model = c["model"].string?.takeIf { it in MODELS } ?: return@mapNotNull null
                    // An empty id or one over 200 characters drops only that change, not the
                    // answer.
                    val id = c["id"].string?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return@mapNotNull null
                    // An unknown op is dropped, as is a put whose data is not an object. A delete
                    // always carries null data.
                    when (c["op"].string) {
                        "put" -> (c["data"].obj as? JsonObject)?.let { SyncChange(model, id, it) }
                        "delete" -> SyncChange(model, id, null)
                        else -> null
                    }
                },
            ).also {
                // Holds by construction, since the model filter above drops every other model.
                post(it.changes.all { c -> c.model in MODELS }) { "only models this app keeps" }
            }
        }
    }
}
