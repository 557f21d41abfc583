package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * The user's stored material: recall, show, remember, who, coverage, people and
 * their evidence, search, browse, views and forget.
 *
 * Every answer is read in full; one that does not have the shape it should fails
 * as unreadable rather than being passed on in part.
 */
class MemoryApi(private val tools: ToolClient) {

    /**
     * Words in, cited passages out.
     *
     * An empty `passages` list is an honest absence, not a failure.
     */
    suspend fun recall(query: String, source: String?, cursor: String?, limit: Int?): RecallPage {
        pre(query.isNotBlank() && query.length <= 4000) { "something to recall" }
        pre(source == null || source.length in 1..200) { "a source is named" }
        pre(cursor == null || cursor.length in 1..1000) { "a cursor the last page gave" }
        pre(limit == null || limit in 1..50) { "a bounded page" }

        // Null arguments are passed to objectOf as they are; how they are sent is up to ChiefJson.
        val json = tools.call(
            "chief_recall",
            ChiefJson.objectOf("query" to query, "source" to source, "cursor" to cursor, "limit" to limit),
        )
        val passages = json["passages"].array?.map {
            Passage.of(it) ?: throw ChiefError.unreadable("chief_recall")
        } ?: throw ChiefError.unreadable("chief_recall")
        // Honest absence is a real state, but one thing is never empty: a passage
        // that came back must carry its handle and its words. A blank one is a
        // failure, not a citation.
        if (!passages.all { it.handle.isNotEmpty() && it.text != null }) {
            throw ChiefError.unreadable("chief_recall")
        }
        val page = RecallPage(
            passages = passages,
            cursor = json["cursor"].string,
            coverage = json["coverage"],
        )
        post(page.passages.all { it.handle.isNotEmpty() && it.text != null }) {
            "every passage has a handle and its words"
        }
        return page
    }

    /**
     * Read one original by the handle a recall cited.
     *
     * Only `a/`, `o/` and `v/` handles are accepted.
     */
    suspend fun show(handle: String, start: String? = null, chars: Int? = null): ShownOriginal {
        pre(handle.length in 3..200 && isHandle(handle)) { "a handle to read: a/, o/ or v/ and its id" }
        pre(start == null || start.length in 1..200) { "a start an earlier page gave" }
        pre(chars == null || chars in 1..200_000) { "a page of 1 to 200,000 characters" }

        val json = tools.call(
            "chief_show",
            ChiefJson.objectOf("handle" to handle, "start" to start, "chars" to chars),
        )
        val shown = ShownOriginal.of(json) ?: throw ChiefError.unreadable("chief_show")
        // A returned handle naming a different original is a wrong-key read, not a
        // page.
        if (!sameOriginal(shown.handle, handle)) throw ChiefError.unreadable("chief_show")
        // This only compares the two-character kind prefix; the full match is enforced just above.
        post(shown.handle.take(2) == handle.take(2)) { "a page of the handle asked for" }
        return shown
    }

    /**
     * Keep a short note the user asked Chief to remember.
     *
     * [supersedes] names the handle being corrected. `fromUser` is always `true`.
     */
    suspend fun remember(
        text: String,
        context: String? = null,
        supersedes: String? = null,
        idempotencyKey: String,
    ): Remembered {
        pre(text.isNotBlank() && text.length <= 20_000) { "words to remember, at most 20,000 characters" }
        pre(context == null || context.length <= 4000) { "a context of at most 4,000 characters" }
        pre(supersedes == null || (supersedes.length <= 200 && isHandle(supersedes))) { "a correction names a handle" }
        // A key is required even when no retry is expected, and it must not be empty.
        pre(idempotencyKey.isNotEmpty() && idempotencyKey.length <= 200) { "one key per text sent" }

        val json = tools.call(
            "chief_remember",
            ChiefJson.objectOf(
                "text" to text,
                "context" to context,
                "supersedes" to supersedes,
                "fromUser" to true,
                "idempotencyKey" to idempotencyKey,
            ),
        )
        // An observation left without its handle is a note we cannot recall, so a
        // missing or non-observation handle fails the parse instead.
        val observation = json["observation"]
        val handle = observation["handle"].string ?: throw ChiefError.unreadable("chief_remember")
        // Only an observation handle is accepted back, even though `supersedes` may name any a/,
        // o/ or v/ handle.
        if (!handle.startsWith("o/")) throw ChiefError.unreadable("chief_remember")
        val remembered = Remembered(
            handle = handle,
            duplicate = json["duplicate"].bool,
            // absent is absence; never substituted
            authoredBy = json["authoredBy"].string,
        )
        post(remembered.handle.startsWith("o/")) { "an observation's handle" }
        return remembered
    }

    /**
     * Who a name could mean: the candidates, the resolved profile and the card
     * beside it. Several candidates for one name is a real state and is returned
     * whole.
     */
    suspend fun who(name: String): WhoAnswer {
        // A leading '@' is refused here, so a name and a handle-like token cannot be confused.
        pre(name.isNotBlank() && name.length <= 200 && !name.startsWith("@")) { "a person's or a project's name" }

        val json = tools.call("chief_who", ChiefJson.objectOf("name" to name))
        // An unusable row is skipped rather than failing the call: a candidate
        // that cannot be read is not a candidate we can offer.
        val candidates = json["candidates"].array
            ?.mapNotNull { WhoCandidate.of(it) }
            ?: throw ChiefError.unreadable("chief_who")
        val answer = WhoAnswer(
            candidates = candidates,
            profile = EntityProfile.of(json["profile"]),
            card = json["card"]?.let { CardAnswer.of(it) },
        )
        return answer
    }

    /**
     * What is indexed, per source, empty sources included. A missing count reads
     * as zero; a negative one is unreadable.
     */
    suspend fun coverage(): Coverage {
        val json = tools.call("chief_coverage")
        val sources = json["sources"].array
            ?.map { CoverageSource.of(it) }
            ?: throw ChiefError.unreadable("chief_coverage")
        // A null count is treated as zero for this test, so a source with no count is kept rather
        // than rejected.
        if (sources.any { (it.originals ?: 0) < 0 }) throw ChiefError.unreadable("chief_coverage")
        return Coverage(sources).also { c ->
            post(c.sources.all { (it.originals ?: 0) >= 0 }) { "no count is negative" }
        }
    }

    /** First-read state: the orientation a person meets. */
    suspend fun firstRead(): FirstRead = FirstRead.of(tools.call("chief_first_read"))

    /** The people candidates the user can review, optionally in one state. */
    suspend fun people(state: String? = null): PeopleRead {
        pre(state == null || state.length in 1..40) { "a state to keep" }
        val json = tools.call("chief_person_list", ChiefJson.objectOf("state" to state))
        // Any person that fails to parse fails the whole list.
        val list = json["people"].array
            ?.map { MemoryPerson.of(it) ?: throw ChiefError.unreadable("chief_person_list") }
            ?: throw ChiefError.unreadable("chief_person_list")
        val read = PeopleRead(people = list)
        // A person with no identity cannot be reviewed — there is nothing to name.
        post(read.people.all { it.id.isNotEmpty() }) { "every person is named by an id" }
        return read
    }

    /** Send the user's review of a person candidate and return the tool's answer. */
    suspend fun reviewPerson(personId: String, review: PersonReview): JsonElement {
        pre(personId.isNotEmpty() && personId.length <= 200) { "a person is named by their id" }
        // The answer is returned raw and unchecked, unlike every other call in this class.
        return tools.call(
            "chief_person_review",
            ChiefJson.objectOf("personId" to personId, "action" to review.raw),
        )
    }

    /** A project's own evidence, named by id. */
    suspend fun projectEvidence(projectId: String): List<Passage> {
        pre(projectId.isNotEmpty() && projectId.length <= 200) { "a project is named by its id" }
        val json = tools.call("chief_project_evidence", ChiefJson.objectOf("projectId" to projectId))
        val passages = json["passages"].array
            ?.map { Passage.of(it) ?: throw ChiefError.unreadable("chief_project_evidence") }
            ?: throw ChiefError.unreadable("chief_project_evidence")
        // Here only the handle is required; unlike recall, a passage with null text is accepted.
        post(passages.all { it.handle.isNotEmpty() }) { "every passage has a handle" }
        return passages
    }

    /** A person's own evidence, named by id. */
    suspend fun personEvidence(personId: String): List<Passage> {
        pre(personId.isNotEmpty() && personId.length <= 200) { "a person is named by their id" }
        val json = tools.call("chief_person_evidence", ChiefJson.objectOf("personId" to personId))
        val passages = json["passages"].array
            ?.map { Passage.of(it) ?: throw ChiefError.unreadable("chief_person_evidence") }
            ?: throw ChiefError.unreadable("chief_person_evidence")
        post(passages.all { it.handle.isNotEmpty() }) { "every passage has a handle" }
        return passages
    }

    /**
     * Search across the person's originals. Distinct from [recall]; this returns
     * original passages. Each hit's `handle` feeds [show].
     */
    suspend fun searchOriginals(query: String, source: String?, limit: Int?): OriginalsPage {
        pre(query.isNotBlank() && query.length <= 4000) { "something to search for" }
        pre(source == null || source.length in 1..200) { "a source is named" }
        pre(limit == null || limit in 1..100) { "a page of 1 to 100" }
        val json = tools.call(
            "chief_search",
            ChiefJson.objectOf("query" to query, "source" to source, "limit" to limit),
        )
        // The result key may be `passages` or `results` — accept both, fail closed
        // if neither is present.
        val raw = json["passages"].array ?: json["results"].array
            ?: throw ChiefError.unreadable("chief_search")
        val hits = raw.map { OriginalHit.of(it) ?: throw ChiefError.unreadable("chief_search") }
        // Each hit's handle feeds show(), so it must have a handle's length.
        if (!hits.all { it.handle.length in 3..200 }) throw ChiefError.unreadable("chief_search")
        val page = OriginalsPage(hits = hits)
        check@ post(page.passages.all { isHandle(it.handle) }) { "every passage names an original chief_show reads" }
        return page
    }

    /**
     * Browse the person's originals newest-first, paged by the cursor a previous
     * page returned, optionally within one source. Each entry's handle feeds [show].
     */
    suspend fun browse(source: String?, cursor: String?, limit: Int?): BrowsePage {
        pre(source == null || source.length in 1..200) { "a source is named" }
        pre(cursor == null || cursor.length in 1..1000) { "a cursor the last page gave" }
        pre(limit == null || limit in 1..100) { "a page of 1 to 100" }
        val json = tools.call(
            "chief_source_browse",
            ChiefJson.objectOf("source" to source, "order" to "newest", "cursor" to cursor, "limit" to limit),
        )
        val entries = (json["entries"].array
            ?: throw ChiefError.unreadable("chief_source_browse"))
            .map { BrowseEntry.of(it) }
        // An entry may come without a handle, but any handle given must name an
        // original show() can read.
        if (!entries.all { it.handle?.let(::isHandle) ?: true }) {
            throw ChiefError.unreadable("chief_source_browse")
        }
        val page = BrowsePage(
            entries = entries,
            cursor = json["cursor"].string ?: json["nextCursor"].string,
        )
        post(page.entries.all { it.handle?.let(::isHandle) ?: true }) {
            "each original's handle is one chief_show reads"
        }
        return page
    }

    /**
     * The views, optionally found by [query] and paged by [cursor]. A missing or
     * non-list `views`, an unreadable view, or one view listed twice is unreadable.
     */
    suspend fun views(query: String?, cursor: String?, limit: Int?): ViewsPage {
        pre(query == null || (query.isNotBlank() && query.length <= 8000)) { "words to find views by" }
        pre(cursor == null || cursor.length in 1..2048) { "a cursor the last page gave" }
        pre(limit == null || limit in 1..200) { "a page of 1 to 200" }
        val json = tools.call(
            "chief_view_list",
            ChiefJson.objectOf("query" to query, "cursor" to cursor, "limit" to limit),
        )
        val views = json["views"].array
            ?.map { MemoryViewSummary.of(it) ?: throw ChiefError.unreadable("chief_view_list") }
            ?: throw ChiefError.unreadable("chief_view_list")
        // A reader that drops a duplicate shows one view where there are two, with
        // nothing to say so.
        if (views.map { it.id }.toSet().size != views.size) throw ChiefError.unreadable("chief_view_list")
        val page = ViewsPage(
            views = views,
            next = json["next"].string,
        )
        post(page.views.map { it.id }.toSet().size == page.views.size) { "each view once" }
        return page
    }

    /**
     * Withdraw one observation, named by its `o/<observation-id>` handle.
     * [why] is the reason a later reader sees instead of the withdrawn text.
     * [Forgotten.duplicate] reports a repeat of an earlier withdrawal.
     */
    suspend fun forget(handle: String, why: String?, idempotencyKey: String): Forgotten {
        // The full handle must be exactly 38 characters: "o/" followed by 36 hex digits or dashes.
        pre(isObservation(handle)) { "an observation's handle, o/ and its id" }
        pre(why == null || why.isNotBlank() && why.length <= 2000) { "a reason of up to 2,000 characters" }
        // The key may hold only letters, digits, '_', '.', ':' and '-', from 1 to 200 characters,
        // with no spaces.
        pre(idempotencyKey.matches(Regex("^[A-Za-z0-9_.:-]{1,200}$"))) { "one key per withdrawal" }

        val json = tools.call(
            "chief_forget",
            ChiefJson.objectOf("handle" to handle, "why" to why, "idempotencyKey" to idempotencyKey),
        )
        val forgotten = Forgotten(
            withdrawn = json["withdrawn"].bool == true,
            duplicate = json["duplicate"].bool,
            target = json["target"].string,
            authoredBy = json["authoredBy"].string,
        )
        // Withdrawal of a DIFFERENT observation than the one asked for would make
        // the trail lie, so it fails the parse rather than surfacing later.
        if (!forgotten.withdrawn || forgotten.target?.equals(handle, ignoreCase = true) == false) {
            throw ChiefError.unreadable("chief_forget")
        }
        post(forgotten.withdrawn) { "the observation is withdrawn" }
        return forgotten
    }

    companion object {
        /** A handle is `a/`, `o/` or `v/` followed by at least one character. */
        fun isHandle(text: String): Boolean =
            text.length > 2 && setOf("a/", "o/", "v/").contains(text.take(2))

        /** An observation's handle: `o/` and a 36-character id. */
        fun isObservation(text: String): Boolean =
            Regex("^o/[0-9a-fA-F-]{36}$").matches(text)

        /** Whether two handles name the same original, ignoring anything from `@` on. */
        fun sameOriginal(shown: String, asked: String): Boolean =
            shown.isNotEmpty() && shown.substringBefore('@') == asked.substringBefore('@')
    }
}
