package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One capability another person has granted the user across orgs: the grantor's identity
 * (`from`), where it lives, what it covers, the space it is narrowed to (if any), and the
 * cap's name, description and operations.
 */
data class GrantedCap(
    val capId: String,
    /** The cap's name: `label`, else `title`, else "A cap". */
    val label: String,
    /** The cap's title, falling back to `label`. */
    val title: String,
    val summary: String,
    /** The cap's kind, "cap" when absent; a "memory" cap with no space can be read here
     * (see `readsHere`). */
    val kind: String,
    val from: From,
    /** The capability's dimensions, rendered readable (`["people: family"]`). */
    val covers: List<String>,
    val operations: List<Operation>,
    private val where: Where,
    /** The space the cap runs in (`run.spaceId`); null for the generic `chief_cap_run` tool. */
    val space: String?,
    val expiresAt: String?,
    private val grantedAt: String?,
) {
    /**
     * Construction throws through `pre` unless capId and label are non-empty and space, when set,
     * is non-empty; the label fallback in `of` ends in the non-empty "A cap".
     */
    init { pre(capId.isNotEmpty() && label.isNotEmpty()) { "a granted cap has its id and label" }; pre(space == null || space.isNotEmpty()) { "a space, by its id" } }

    data class From(
        private val userId: String?,
        val name: String,
        val org: String,
    )

    sealed class Where {
        object Person : Where()
        data class Conversation(private val conversationId: String, val withName: String) : Where()
        data class Space(private val spaceId: String, val name: String) : Where()
    }

    data class Operation(
        val name: String,
        private val summary: String,
        /** The operation's input schema, or null when it declared none. */
        private val input: JsonElement?,
    )

    /** True for a memory cap that is not narrowed to a space. */
    val readsHere: Boolean get() = kind == "memory" && space == null

    /** Where the cap lives, in words. */
    val whereWords: String
        get() = when (val w = where) {
            is Where.Conversation -> "In your conversation with ${w.withName}"
            is Where.Space -> "In the space ${w.name}"
            Where.Person -> "Granted to you"
        }

    companion object {
        /**
         * Parse one granted cap. Returns null when `capId`, `from.name` or `run.tool` is
         * missing, or when `run.spaceId` is missing for a tool other than `chief_cap_run`
         * (whose space stays null). `where` resolves conversation/space/person. `covers`
         * renders each entry as `"key: value"`, joining string array elements with commas
         * (the literal `spaceId` key renders as "a space"). `operations` keeps each entry
         * with a `name` (`summary` defaults to `""`, `input` optional). `label` falls back
         * `label` → `title` → `"A cap"`; `title` falls back to `label`.
         */
        fun of(value: JsonElement): GrantedCap? {
            val P = ChatJson
            val capId = P.text(value["capId"]) ?: return null
            val from = P.text(value["from"]?.get("name")) ?: return null
            val tool = value["run"]?.get("tool")?.string ?: return null
            // run.spaceId is required unless the tool is the generic cap-run.
            val runSpaceId = if (tool == "chief_cap_run") {
                // Leaving space null here is what lets a "memory" cap on this tool satisfy
                // `readsHere`.
                null
            } else {
                // For any other tool a missing spaceId drops the whole cap rather than leaving
                // space null.
                P.text(value["run"]?.get("spaceId")) ?: return null
            }
            val whereKind = value["where"]?.get("kind")?.string
            // A known kind without its id falls back to Person, as does an absent or unknown kind,
            // so `whereWords` always has a case to render.
            val where: Where = when (whereKind) {
                "conversation" -> {
                    val cid = P.text(value["where"]?.get("conversationId"))
                    // A conversation whose partner has no name still renders, as "someone on
                    // Chief".
                    if (cid != null) Where.Conversation(cid, P.text(value["where"]?.get("with")?.get("name")) ?: "someone on Chief")
                    else Where.Person
                }
                "space" -> {
                    val sid = P.text(value["where"]?.get("spaceId"))
                    if (sid != null) Where.Space(sid, P.text(value["where"]?.get("name")) ?: "a space")
                    else Where.Person
                }
                else -> Where.Person
            }
            // An absent or non-object `covers` gives an empty list rather than rejecting the cap.
            val coversObj = value["covers"]?.obj ?: emptyMap()
            val covers = coversObj.mapNotNull { (key, v) ->
                when {
                    // Checked first, so a spaceId entry never shows its value, whatever its type.
                    key == "spaceId" -> "a space"
                    // Non-string elements are dropped: ["family", 3, "work"] under "people"
                    // renders "people: family, work"; an empty array renders "people: ".
                    v.array != null -> "$key: ${v.array!!.mapNotNull { it.string }.joinToString(", ")}"
                    // Any value that is neither array nor string leaves no entry.
                    v.string != null -> "$key: ${v.string}"
                    else -> null
                }
            }
            // Entries without a name are dropped; a missing summary becomes "" and a missing input
            // stays null.
            val ops = (value["operations"]?.array ?: emptyList()).mapNotNull { o ->
                val name = P.text(o["name"]) ?: return@mapNotNull null
                Operation(name, o["summary"]?.string ?: "", o["input"])
            }
            return GrantedCap(
                capId = capId,
                label = P.text(value["label"]) ?: P.text(value["title"]) ?: "A cap",
                title = value["title"]?.string ?: (P.text(value["label"]) ?: P.text(value["title"]) ?: "A cap"),
                summary = value["summary"]?.string ?: "",
                kind = value["kind"]?.string ?: "cap",
                from = From(P.text(value["from"]?.get("userId")), from, P.text(value["from"]?.get("org")) ?: "another org"),
                covers = covers,
                operations = ops,
                where = where,
                space = runSpaceId,
                expiresAt = value["expiresAt"]?.string,
                grantedAt = value["grantedAt"]?.string,
            )
        }
    }
}
