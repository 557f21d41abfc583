package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * Calls the Engine's filing tools and reads their answers. An answer of a shape this
 * client does not expect fails as unreadable rather than filing something wrong.
 */
class WorldFilingApi(private val tools: ToolClient) {

    /**
     * Asks the Engine to name the projects a Space holds, keeping the given projects.
     *
     * @return the naming's mode: "named" or "classify".
     * @throws ChiefError if the answer carries no known mode.
     */
    suspend fun nameProjects(spaceId: String, keeps: List<String>, idempotencyKey: String): String {
        val now = FilingIds
        pre(now.isSpace(spaceId)) { "a Space by its ULID" }
        // An empty list is allowed here, unlike in file, which needs at least one project.
        pre(keeps.size <= 10 && keeps.all { now.isProject(it) } && keeps.toSet().size == keeps.size) {
            "at most ten projects, each once"
        }
        pre(FilingIds.isUuid(idempotencyKey)) { "one key per press" }
        val args = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "projects" to keeps,
            "idempotencyKey" to idempotencyKey,
        )
        val p = tools.call("chief_world_space_projects", args)
        val mode = p["mode"].string?.takeIf { it in setOf("named", "classify") }
            ?: throw ChiefError.unreadable("chief_world_space_projects")
        check(ContractKind.POSTCONDITION, mode in setOf("named", "classify")) { "a naming's mode" }
        return mode
    }

    /**
     * The tracked projects a Surface may file by: read from at most the first thousand
     * rows, a project without a state counted as tracked, each project once.
     */
    suspend fun tracked(): List<FilingProject> {
        val args = ChiefJson.objectOf("state" to "tracked")
        val p = tools.call("chief_project_list", args)
        val list = p["projects"].array ?: throw ChiefError.unreadable("chief_project_list")
        // The cap applies to rows read, before filtering, so 1000 rows with 400 untracked give at
        // most 600 projects even if more tracked ones exist further on.
        return list.take(1000)
            .mapNotNull { MemoryProject.of(it) }
            .filter { it.state == null || it.isTracked }
            .mapNotNull { t -> FilingIds.project(t.id)?.let { FilingProject(it, t.title) } }
            .distinctBy { it.id }
            .also {
                check(ContractKind.POSTCONDITION, it.map { r -> r.id }.toSet().size == it.size) { "each project once" }
            }
    }

    /**
     * One Space's filing: its named projects, its mode, and up to twenty model grades.
     */
    suspend fun space(spaceId: String): SpaceFiling {
        pre(FilingIds.isSpace(spaceId)) { "a Space by its ULID" }
        val args = ChiefJson.objectOf("spaceId" to spaceId)
        val p = tools.call("chief_world_filing", args)
        val rows = p["spaces"].array ?: throw ChiefError.unreadable("chief_world_filing")
        val row = rows.firstOrNull()
            ?: throw ChiefError.unreadable("chief_world_filing")
        // The echoed id goes through FilingIds.space before comparing, so an answer about another
        // Space fails as unreadable instead of being filed under this one.
        if (row["spaceId"].string?.let { FilingIds.space(it) } != spaceId) {
            throw ChiefError.unreadable("chief_world_filing")
        }
        // Entries FilingIds.project rejects are dropped and repeats collapsed before the
        // ten-project bound, so eleven entries with one repeat still pass.
        val named = (row["named"].array ?: throw ChiefError.unreadable("chief_world_filing"))
            .mapNotNull { it.string?.let { id -> FilingIds.project(id) } }
            .distinct()
        // "drifted" is accepted here, though nameProjects accepts only "named" and "classify".
        val mode = row["mode"].string?.takeIf { it in setOf("named", "classify", "drifted") }
            ?: throw ChiefError.unreadable("chief_world_filing")
        if (named.size > 10) {
            throw ChiefError.unreadable("chief_world_filing")
        }
        // Grades come from the answer's top level, not the Space's row. A missing array means no
        // grades, and since twenty are taken before bad rows are dropped, fewer than twenty may
        // remain.
        val grade = (p["score"].array ?: emptyList())
            .take(20)
            .mapNotNull { it.score() }
        return SpaceFiling(spaceId, named, mode, grade).also {
            post(it.spaceId == spaceId) { "the Space asked for" }
        }
    }

    /**
     * One conversation's stretches as the Engine lists them; rows of any other
     * conversation are dropped.
     */
    suspend fun conversation(conversationId: String): List<BurstRow> {
        pre(FilingIds.isConversation(conversationId)) { "a conversation by its id" }
        val args = ChiefJson.objectOf("conversationId" to conversationId)
        val p = tools.call("chief_world_filing", args)
        // A missing or non-array "bursts" is unreadable, while an empty array gives an empty list.
        val rows = p["bursts"]?.takeIf { it.array != null }?.let { BurstRow.list(it) }
            ?: throw ChiefError.unreadable("chief_world_filing")
        return rows.filter { it.conversationId == conversationId }
            .also { post(it.all { row -> row.conversationId == conversationId }) { "the conversation's own stretches" } }
    }

    /**
     * Files a stretch or a conversation under one to ten distinct projects.
     */
    suspend fun file(scope: String, keeps: List<String>, idempotencyKey: String): FilingReceipt {
        pre(FilingIds.isScope(scope)) { "a stretch's key or a conversation" }
        pre(keeps.size in 1..10 && keeps.all { FilingIds.isProject(it) } && keeps.toSet().size == keeps.size) {
            "one to ten projects, each once"
        }
        pre(FilingIds.isUuid(idempotencyKey)) { "one key per press" }
        val args = ChiefJson.objectOf(
            "scope" to scope,
            "projects" to keeps,
            "idempotencyKey" to idempotencyKey,
        )
        val p = tools.call("chief_world_chat_file", args)
        return receipt(p, scope, "chief_world_chat_file")
    }

    /**
     * Files a stretch or a conversation under no project.
     */
    suspend fun noProject(scope: String, idempotencyKey: String): FilingReceipt {
        pre(FilingIds.isScope(scope)) { "a stretch's key or a conversation" }
        pre(FilingIds.isUuid(idempotencyKey)) { "one key per press" }
        val args = ChiefJson.objectOf("scope" to scope, "idempotencyKey" to idempotencyKey)
        val p = tools.call("chief_world_chat_no_project", args)
        return receipt(p, scope, "chief_world_chat_no_project")
    }

    /** Reads a filing answer; the scope asked must be echoed back. */
    private fun receipt(p: kotlinx.serialization.json.JsonElement, scope: String, tool: String): FilingReceipt {
        // A receipt for any other scope is refused rather than reported as this filing.
        if (p["scope"].string != scope) throw ChiefError.unreadable(tool)
        val kept = (p["projects"].array ?: emptyList())
            .mapNotNull { it.string?.let { id -> FilingIds.project(id) } }
        // Without a "none" field, a receipt with no readable projects counts as filed under none.
        val none = p["none"].bool ?: kept.isEmpty()
        // A negative count is clamped and a missing one read as zero, so -3 becomes 0.
        val decided = p["decided"].int?.coerceAtLeast(0) ?: 0
        return FilingReceipt(scope, kept, none, decided).also { post(it.scope == scope) { "the scope asked" } }
    }

    /**
     * One grade row. A row with a blank or overlong model name, or with a missing or
     * negative count other than "agreed", is no row.
     */
    private fun kotlinx.serialization.json.JsonElement.score(): FilingScore? {
        fun count(field: String): Int? =
            this[field].int?.takeIf { it >= 0 }

        // The length bound applies after trimming, so surrounding spaces do not count toward the
        // 80.
        val model = this["model"].string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 80 } ?: return null
        // A missing "agreed" counts as zero, but any other missing or negative count drops the
        // whole row.
        return FilingScore(
            model = model,
            corrections = count("corrections") ?: return null,
            compared = count("compared") ?: return null,
            agreed = count("agreed") ?: 0,
            wrongFilings = count("wrongFilings") ?: return null,
            misses = count("misses") ?: return null,
        )
    }
}
