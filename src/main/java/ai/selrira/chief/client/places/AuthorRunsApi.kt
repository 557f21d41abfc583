package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

class AuthorRunsApi(@JvmField val tools: ToolClient) {

    /** One run, checked to be the one asked for. */
    suspend fun show(runId: String, after: Int? = null, waitMs: Int? = null): AuthorRun {
        // Ids are 1 to 40 characters, the same bound every call here checks before sending.
        pre(runId.isNotEmpty() && runId.length <= 40) { "a run, by its id" }
        // A null after or waitMs is sent as null; when given, after must be 0 to 60 and waitMs 0
        // to 15000.
        pre((after == null || after in 0..60) && (waitMs == null || waitMs in 0..15000)) {
            "lines it has, and a wait edge allows"
        }
        val result = tools.call(
            "chief_author_run_show",
            ChiefJson.objectOf("runId" to runId, "after" to after, "waitMs" to waitMs),
        )
        val run = AuthorRun.of(result) ?: throw ChiefError.unreadable("chief_author_run_show")
        // The answer must be for the run that was asked about.
        if (run.runId != runId) throw ChiefError.unreadable("chief_author_run_show")
        check(ContractKind.POSTCONDITION, run.runId == runId) { "the run asked for" }
        return run
    }

    /** The listed runs, each run once, at most 20. */
    suspend fun list(): List<ListedRun> {
        val result = tools.call("chief_author_run_list", ChiefJson.objectOf("kind" to "cap"))
        val array = result["runs"].array ?: throw ChiefError.unreadable("chief_author_run_list")
        // Unreadable entries are dropped and the first entry per id kept before the cap, so 25
        // entries holding 5 repeats still give 20 distinct runs.
        val mapped = array.mapNotNull { ListedRun.of(it) }.distinctBy { it.runId }.take(20)
        post(mapped.size <= 20 && mapped.map { it.runId }.toSet().size == mapped.size) { "each run once, at most 20" }
        return mapped
    }

    /** Stops a run. True when the answer says it was stopped. */
    suspend fun stop(runId: String): Boolean {
        pre(runId.isNotEmpty() && runId.length <= 40) { "a run, by its id" }
        val result = tools.call("chief_author_run_stop", ChiefJson.objectOf("runId" to runId))
        // A missing or different runId throws; a missing stopped flag reads as not stopped.
        if (ChatJson.text(result["runId"]) != runId) throw ChiefError.unreadable("chief_author_run_stop")
        return result["stopped"].bool == true
    }

    /** Dismisses a run. True when it was also stopped. */
    suspend fun dismiss(runId: String): Boolean {
        pre(runId.isNotEmpty() && runId.length <= 40) { "a run, by its id" }
        val result = tools.call("chief_author_run_dismiss", ChiefJson.objectOf("runId" to runId))
        // Unlike stop, an answer that does not confirm the dismissal throws rather than returning
        // false.
        if (ChatJson.text(result["runId"]) != runId || result["dismissed"].bool != true) {
            throw ChiefError.unreadable("chief_author_run_dismiss")
        }
        return result["stopped"].bool == true
    }

    /** Picks up from a run and returns the id of the new run. */
    suspend fun pickUp(runId: String): String {
        pre(runId.isNotEmpty() && runId.length <= 40) { "a run, by its id" }
        val result = tools.call("chief_author_run_pick_up", ChiefJson.objectOf("runId" to runId))
        // An id longer than 40 is not read as a run.
        val id = ChatJson.text(result["runId"])?.takeIf { it.length <= 40 }
            ?: throw ChiefError.unreadable("chief_author_run_pick_up")
        // The length check above lets an empty id through; this rejects it.
        post(id.isNotEmpty()) { "the new run" }
        return id
    }

    companion object
}
