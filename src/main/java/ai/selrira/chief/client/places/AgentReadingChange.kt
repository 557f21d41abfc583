package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * What to let an agent see, in the form it is sent.
 *
 * [json] is the whole ask.
 */
class AgentReadingChange(
    /** Whose reading is being chosen. */
    val agent: String,
    /** All of it, some of it, or none. */
    val read: AgentReading.Mode,
) {
    var sources: List<String> = emptyList()
    var accounts: List<String> = emptyList()
    var folders: List<String> = emptyList()
    var spaces: List<String> = emptyList()
    var conversations: List<String> = emptyList()
    var originals: List<String> = emptyList()
    var views: List<String> = emptyList()
    /** No older than this. */
    var since: Instant? = null
    /** No newer than this. */
    var until: Instant? = null

    init {
        // A bad agent ref fails here, at construction, so json() never sees one.
        pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
    }

    /** It names something to read. */
    val namesSomething: Boolean
        get() = sources.isNotEmpty() || accounts.isNotEmpty() ||
            folders.isNotEmpty() || spaces.isNotEmpty() ||
            conversations.isNotEmpty() || originals.isNotEmpty() ||
            views.isNotEmpty()

    /**
     * The checks run when sending, not when the lists are set, since every list and time can still
     * change after construction.
     */
    fun json(): JsonObject {
        // Only SOME must name something. ALL and NONE may leave every list empty.
        pre(read != AgentReading.Mode.SOME || namesSomething) {
            "a selection names something to read"
        }
        // At most 50 of each kind, and at most 200 originals.
        pre(listOf(sources, accounts, folders, spaces,
                   conversations, views).all { it.size <= 50 } &&
            originals.size <= 200) { "within the tool's bounds" }
        // Lists and times are sent only for SOME. For ALL or NONE they all go as null, even when
        // set, and an empty list also goes as null.
        val some = read == AgentReading.Mode.SOME
        return ChiefJson.objectOf(
            "agent" to agent,
            "read" to read.wire,
            "sources" to (if (some && sources.isNotEmpty()) sources else null),
            "accounts" to (if (some && accounts.isNotEmpty()) accounts else null),
            "folders" to (if (some && folders.isNotEmpty()) folders else null),
            "spaces" to (if (some && spaces.isNotEmpty()) spaces else null),
            "conversations" to (if (some && conversations.isNotEmpty()) conversations else null),
            "originals" to (if (some && originals.isNotEmpty()) originals else null),
            "views" to (if (some && views.isNotEmpty()) views else null),
            "since" to (if (some) since?.toString() else null),
            "until" to (if (some) until?.toString() else null),
        )
    }
}
