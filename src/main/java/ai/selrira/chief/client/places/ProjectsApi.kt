/*
 * Wraps a ToolClient so that each suspend method runs one named chief tool and returns what that
 * tool replied. A typical method checks its arguments with pre, builds a JSON argument object with
 * ChiefJson.objectOf, and calls the tool. It then reads the reply and throws
 * ChiefError.unreadable, carrying the tool's name, when a required field is missing or of the
 * wrong kind. Some tools serve several methods. chief_project_review handles review, add and
 * describe, told apart by "action". chief_project_takeaways and chief_project_sessions serve both
 * a per-project summary call with no arguments and a paged call with a projectId.
 * chief_takeaway_review serves both project lines and the person's card. The class keeps no state
 * besides tools, so calls need no set order.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Your projects, read and reviewed through the chief tools.
 */
class ProjectsApi(@JvmField val tools: ToolClient) {

    /** Every project. */
    suspend fun list(): ProjectsRead {
        // Called with no arguments; the reply must carry a "projects" array or the whole read
        // fails.
        val list = tools.call("chief_project_list")
        val arr = list.get("projects")?.array ?: throw ChiefError.unreadable("chief_project_list")
        // One item that MemoryProject.of cannot read fails the entire list instead of being
        // skipped, unlike brief and week, which drop unreadable rows.
        val read = ProjectsRead(arr.map { MemoryProject.of(it) ?: throw ChiefError.unreadable("chief_project_list") })
        post(read.projects.all { it.id.isNotEmpty() }) { "every project is named by an id" }
        return read
    }

    /**
     * Reviews a project: a rename, a merge, or who they work with.
     * The receipt says whether it applied, or why not.
     */
    @Suppress("LongParameterList")
    suspend fun review(
        projectId: String,
        review: ProjectReview,
        name: String? = null,
        into: String? = null,
        people: List<String>? = null,
        /** The heads the person saw. */
        expectedHeads: List<String>? = null,
        idempotencyKey: String? = null,
    ): ProjectReceipt {
        // Here the id is only checked for length 1 to 200, not with ProjectKeys.isKey as describe,
        // sessions and takeaways do.
        pre(projectId.isNotEmpty() && projectId.length <= 200) { "a project is named by its id" }
        // Each of these three checks ties a review kind to its field: the field must be given
        // exactly when review is that kind. For example, RENAME with name null fails, and MERGE
        // with a name also fails, because name is set while review is not RENAME.
        pre((review == ProjectReview.RENAME) == (name != null) && (name == null || (name.isNotBlank() && name.length <= 200))) {
            "a rename, and only a rename, says the new name"
        }
        // into must also pass ProjectKeys.isKey and differ from projectId, so merging a project
        // into itself is refused before any call.
        pre((review == ProjectReview.MERGE) == (into != null) && (into == null || (ProjectKeys.isKey(into) && into != projectId))) {
            "a merge, and only a merge, names another project"
        }
        // An empty people list passes; only the count of at most 50 and each entry being non-blank
        // and at most 200 characters are checked.
        pre((review == ProjectReview.COLLABORATORS) == (people != null) &&
            (people == null || (people.size <= 50 && people.all { it.isNotBlank() && it.length <= 200 }))) {
            "who they work with, at most 50 of up to 200 characters"
        }
        // Unlike describe, review lets expectedHeads and idempotencyKey be left out.
        pre(expectedHeads == null || ProjectKeys.areHeads(expectedHeads)) { "the heads the person saw, each once" }
        pre(idempotencyKey == null || ProjectKeys.isUuid(idempotencyKey)) { "an idempotency key is a UUID" }
        // All seven keys are passed on every review, and review.raw goes under "action", which is
        // how the one tool tells a rename, a merge and a collaborators change apart.
        val args = ChiefJson.objectOf(
            "projectId" to projectId, "action" to review.raw,
            "name" to name, "into" to into, "people" to people,
            "expectedHeads" to expectedHeads, "idempotencyKey" to idempotencyKey,
        )
        val result = tools.call("chief_project_review", args)
        return ProjectReceipt.of(result, "chief_project_review")
    }

    /** Adds a project, by the name the person says. */
    suspend fun add(name: String, idempotencyKey: String): ProjectReceipt {
        // The same 200-character limit as a rename's new name.
        pre(name.isNotBlank() && name.length <= 200) { "a project's name, of up to 200 characters" }
        pre(ProjectKeys.isUuid(idempotencyKey)) { "one key per add" }
        // No projectId is sent; the shared review tool is told this is an add only by "action"
        // "add".
        val args = ChiefJson.objectOf("action" to "add", "name" to name, "idempotencyKey" to idempotencyKey)
        val result = tools.call("chief_project_review", args)
        val receipt = ProjectReceipt.of(result, "chief_project_review")
        val added = receipt.project
        // The receipt must carry a project whose id passes isKey; otherwise the call counts as
        // unreadable, whatever the rest of the receipt says.
        if (added == null || !ProjectKeys.isKey(added.id)) throw ChiefError.unreadable("chief_project_review")
        post(ProjectKeys.isKey(added.id)) { "the project added, by its key" }
        return receipt
    }

    /** Changes a project's description, repositories or folders. */
    @Suppress("LongParameterList")
    suspend fun describe(
        projectId: String,
        /** A description to set, or a clear to withdraw an earlier one; null leaves it. */
        change: Change?,
        /** Replaces the whole repository grouping when given. */
        repositories: List<String>?,
        /** Replaces the folders. */
        folders: List<String>?,
        /** The heads the person saw. */
        expectedHeads: List<String>,
        idempotencyKey: String,
    ): ProjectReceipt {
        // Stricter than review: the id must pass isKey, and expectedHeads and idempotencyKey are
        // required.
        pre(ProjectKeys.isKey(projectId)) { "a project is named by its key" }
        // Passing null for all three changes is refused, so a describe always asks for at least
        // one change.
        pre(change != null || repositories != null || folders != null) { "a describe changes something" }
        // Only a Change.Set's text is checked; for Change.Clear the safe cast yields null and the
        // ?: true lets it pass. Change.Set("  ") fails, and Change.Set of 1,001 characters fails.
        pre(
            change?.let { (it as? Change.Set)?.text }?.let { it.isNotBlank() && it.length <= 1000 } ?: true
        ) { "a description of up to 1,000 characters" }
        // An empty list passes and replaces the grouping with none; null leaves the grouping
        // unchanged.
        pre(
            repositories?.let { it.size <= 10 && it.all { g -> g.isNotBlank() && g.length <= 200 } } ?: true
        ) { "at most ten repositories" }
        // Folders allow up to 500 characters each, longer than the 200 allowed for repositories.
        pre(folders?.let { it.size <= 20 && it.all { f -> f.isNotBlank() && f.length <= 500 } } ?: true) {
            "at most twenty folders"
        }
        pre(ProjectKeys.areHeads(expectedHeads)) { "the heads the person saw, each once" }
        pre(ProjectKeys.isUuid(idempotencyKey)) { "one key per describe" }
        // The three cases go out differently: Set sends its text, Clear sends an explicit
        // JsonNull, and null stays a Kotlin null. The parameter comment says null leaves the
        // description alone, so a clear has to be sent as JsonNull rather than null.
        val description: Any? = when (change) {
            is Change.Set -> change.text
            Change.Clear -> JsonNull
            null -> null
        }
        val args = ChiefJson.objectOf(
            "projectId" to projectId, "action" to "describe", "description" to description,
            "repositories" to repositories, "folders" to folders,
            "expectedHeads" to expectedHeads, "idempotencyKey" to idempotencyKey,
        )
        val result = tools.call("chief_project_review", args)
        return ProjectReceipt.of(result, "chief_project_review")
    }

    /** What the person wrote about where their work lives. */
    suspend fun foldersNote(): String? = noteOf(tools.call("chief_folders_note"))

    /** Writes it, or removes it. */
    suspend fun setFoldersNote(note: String?): String? {
        // A blank note is refused; to remove the note, pass null rather than an empty string.
        pre(note == null || (note.isNotBlank() && note.length <= 2000)) { "a note of up to 2,000 characters, or none" }
        // A removal sends note as JsonNull, so this call always carries a "note" argument, while
        // foldersNote calls the same tool with none.
        val args = ChiefJson.objectOf("note" to (note ?: JsonNull))
        return noteOf(tools.call("chief_folders_note", args))
    }

    /**
     * The reply must have a "note" key whose value is JSON null or reads as a string; anything
     * else throws. An empty string comes back as null, so {"note": ""} and {"note": null} both
     * yield null.
     */
    fun noteOf(result: JsonElement): String? {
        val element = result.get("note") ?: throw ChiefError.unreadable("chief_folders_note")
        if (!element.isNull && element.string == null) throw ChiefError.unreadable("chief_folders_note")
        return element.string?.takeUnless { it.isEmpty() }
    }

    /** How much each project holds, by project key. */
    suspend fun brief(): Map<String, TakeawayBrief> {
        // The same tool as takeaways, called with no arguments, which returns one row per project
        // under "projects".
        val list = tools.call("chief_project_takeaways")
        val rows = list.get("projects")?.array ?: throw ChiefError.unreadable("chief_project_takeaways")
        val read = rows.mapNotNull { item ->
            val key = item.get("key")?.string.takeUnless { it.isNullOrEmpty() } ?: return@mapNotNull null
            // A missing or negative "lines" becomes 0, so -3 reads as 0, and the check below
            // always holds.
            val lines = maxOf(0, item.get("lines")?.int ?: 0)
            // An empty "newestOn" is read as null, the same as a missing one.
            key to TakeawayBrief(lines, item.get("newestOn")?.string.takeUnless { it.isNullOrEmpty() })
        }.toMap()
        check(ContractKind.POSTCONDITION, read.values.all { it.lines >= 0 }) { "a brief per project" }
        return read
    }

    /** How many sessions read in each project. */
    suspend fun week(): Map<String, Int> {
        // The same tool as sessions, called with no arguments, which returns one count per
        // project.
        val list = tools.call("chief_project_sessions")
        val rows = list.get("projects")?.array ?: throw ChiefError.unreadable("chief_project_sessions")
        return rows.mapNotNull { item ->
            val key = item.get("key")?.string.takeUnless { it.isNullOrEmpty() } ?: return@mapNotNull null
            // Unlike brief, a row with no "sessions" count is dropped instead of being read as
            // zero.
            val sessions = item.get("sessions")?.int ?: return@mapNotNull null
            // A negative count is clamped to 0, for example -2 becomes 0.
            key to maxOf(0, sessions)
        }.toMap().also { read -> check(ContractKind.POSTCONDITION, read.values.all { it >= 0 }) { "a count per project" } }
    }

    /** The sessions that named a project, a page at a time. */
    suspend fun sessions(projectId: String, cursor: String? = null, limit: Int = 20): SessionsPage {
        pre(ProjectKeys.isKey(projectId)) { "a project is named by its key" }
        // The cursor is passed back as given from the previous page's reply; null asks for the
        // first page.
        pre(cursor == null || (cursor.isNotEmpty() && cursor.length <= 2048)) { "a cursor the last page gave" }
        // limit defaults to 20, and 0 or 51 is refused.
        pre(limit in 1..50) { "a page of 1 to 50" }
        val args = ChiefJson.objectOf("projectId" to projectId, "cursor" to cursor, "limit" to limit)
        return SessionsPage.of(tools.call("chief_project_sessions", args), "chief_project_sessions")
    }

    /** The sessions that named no project. */
    suspend fun unfiled(cursor: String? = null, limit: Int = 20, summary: Boolean? = null): SessionsPage {
        // The same cursor and limit rules as sessions. summary is sent as given, including null.
        pre(cursor == null || (cursor.isNotEmpty() && cursor.length <= 2048)) { "a cursor the last page gave" }
        pre(limit in 1..50) { "a page of 1 to 50" }
        val args = ChiefJson.objectOf("cursor" to cursor, "limit" to limit, "summary" to summary)
        return SessionsPage.of(tools.call("chief_unfiled_sessions", args), "chief_unfiled_sessions")
    }

    /** Files a day (or one session) at a project, or at none. */
    suspend fun file(scope: String, project: String?, idempotencyKey: String): FileReceipt {
        // scope is checked only for being non-blank and at most 620 characters.
        pre(scope.isNotBlank() && scope.length <= 620) { "a session's day, or the whole session" }
        // When a project is given it must pass isKey; leaving it null files the scope at no
        // project.
        pre(project == null || ProjectKeys.isKey(project)) { "a project by its key, or none" }
        pre(ProjectKeys.isUuid(idempotencyKey)) { "one key per choice" }
        // No project is sent as "none".
        val args = ChiefJson.objectOf("scope" to scope, "project" to (project ?: "none"), "idempotencyKey" to idempotencyKey)
        return FileReceipt.of(tools.call("chief_session_file", args))
    }

    /** A project's takeaways, a page at a time. */
    @Suppress("LongParameterList")
    suspend fun takeaways(projectId: String, cursor: String? = null, limit: Int = 20): TakeawaysPage {
        pre(ProjectKeys.isKey(projectId)) { "a project is named by its key" }
        // The same cursor and limit rules as sessions.
        pre(cursor == null || (cursor.isNotEmpty() && cursor.length <= 2048)) { "a cursor the last page gave" }
        pre(limit in 1..50) { "a page of 1 to 50" }
        val args = ChiefJson.objectOf("projectId" to projectId, "cursor" to cursor, "limit" to limit)
        val result = tools.call("chief_project_takeaways", args)
        // The reply must have a "lines" array, but a line that TakeawayLine.of cannot read is
        // dropped rather than failing the page.
        val arr = result.get("lines")?.array ?: throw ChiefError.unreadable("chief_project_takeaways")
        // An empty or missing cursor becomes null. bounded is true only when coverage.linesBounded
        // is literally true, so a missing coverage object reads as false.
        val page = TakeawaysPage(
            lines = arr.mapNotNull { TakeawayLine.of(it) },
            cursor = result.get("cursor")?.string.takeUnless { it.isNullOrEmpty() },
            bounded = result.get("coverage")?.get("linesBounded")?.bool == true,
            seen = ProjectSeen.of(result.get("seen")),
        )
        // Checked after parsing: every kept line names a non-empty viewKey.
        post(page.lines.all { it.viewKey.isNotEmpty() }) { "every line names its view" }
        return page
    }

    /** Records named pages as read. */
    suspend fun markSeen(projectId: String, views: List<Pair<String, Int>>) {
        // Between 1 and 1,000 views, each given as a viewKey and a version.
        pre(ProjectKeys.isKey(projectId) && views.isNotEmpty() && views.size <= 1000) {
            "a project and the views its page read"
        }
        val args = ChiefJson.objectOf(
            "projectId" to projectId,
            "views" to views.map { (viewKey, version) -> mapOf("viewKey" to viewKey, "version" to version) },
        )
        val result = tools.call("chief_project_takeaways_seen", args)
        // Only the count is checked: the reply's seen.views must hold exactly as many entries as
        // were sent, or the call throws. Nothing is returned.
        val arr = result.get("seen")?.get("views")?.array
        if (arr == null || arr.size != views.size) throw ChiefError.unreadable("chief_project_takeaways_seen")
    }

    /** Resolves one line. */
    suspend fun reviewTakeaway(viewKey: String, lineId: String, action: TakeawayAction, text: String?, idempotencyKey: String): TakeawayOutcome {
        // Only keys starting with "takeaways:" are accepted here; lines on the person's card go
        // through reviewCard, which uses "card:self".
        pre(viewKey.startsWith("takeaways:") && viewKey.length <= 512) { "a takeaways view" }
        pre(ProjectKeys.isUuid(lineId)) { "a line by its identity" }
        // ADD is refused here and is taken only by reviewCard.
        pre(action != TakeawayAction.ADD) { "only the person's card takes an add" }
        // Text is given exactly for CORRECT. This is the reverse of reviewCard, where only
        // WITHDRAW has no text.
        pre((action == TakeawayAction.CORRECT) == (text != null)) {
            "a correction, and only a correction, has words"
        }
        pre(text == null || TakeawayLine.fitsCorrection(text)) { "one line of up to 2,000 characters" }
        pre(ProjectKeys.isUuid(idempotencyKey)) { "one key per choice" }
        val args = ChiefJson.objectOf(
            "viewKey" to viewKey, "lineId" to lineId, "action" to action.raw,
            "text" to text, "idempotencyKey" to idempotencyKey,
        )
        val result = tools.call("chief_takeaway_review", args)
        // The reply counts as read when either "recorded" or "duplicate" is true; when both are
        // missing or false it throws.
        if (result.get("recorded")?.bool != true && result.get("duplicate")?.bool != true) {
            throw ChiefError.unreadable("chief_takeaway_review")
        }
        // status and refused come from the "applied" object and are null when it or they are
        // missing; duplicate is false unless the reply marks it true.
        return TakeawayOutcome(
            result.get("applied")?.get("status")?.string,
            result.get("applied")?.get("refused")?.string,
            result.get("duplicate")?.bool == true,
        )
    }

    /** Pending project suggestions. */
    suspend fun suggestions(): SuggestionsRead = SuggestionsRead.of(tools.call("chief_project_suggestions"))

    /** Who the person is suggested to work with. */
    suspend fun collaborators(): CollaboratorsRead = CollaboratorsRead.of(tools.call("chief_collaborator_suggestions"))

    /** Answers a collaborator suggestion; returns what was said back. */
    suspend fun chooseCollaborator(suggestion: String, choice: CollaboratorChoice, person: String?): String {
        // The suggestion must pass CollaboratorSuggestion.isKey, not ProjectKeys.
        pre(CollaboratorSuggestion.isKey(suggestion)) { "a suggestion, by its key" }
        // A person is given exactly when the choice is SAME.
        pre((choice == CollaboratorChoice.SAME) == (person != null)) { "someone named exactly for This is" }
        // The person is sent only when one is named.
        val args = if (person == null) {
            ChiefJson.objectOf("suggestion" to suggestion, "choice" to choice.raw)
        } else {
            ChiefJson.objectOf("suggestion" to suggestion, "choice" to choice.raw, "person" to person)
        }
        val result = tools.call("chief_collaborator_suggestion_choose", args)
        // The reply must carry a non-empty "said" string, which is returned as it stands.
        return result.get("said")?.string?.takeUnless { it.isEmpty() }
            ?: throw ChiefError.unreadable("chief_collaborator_suggestion_choose")
    }

    /** Answers a project suggestion. */
    @Suppress("LongParameterList")
    suspend fun chooseSuggestion(
        suggestionId: String,
        choice: SuggestionChoice,
        name: String?,
        projectId: String?,
        note: String?,
        idempotencyKey: String,
    ): SuggestionChosen {
        // The suggestion id must pass SuggestionKeys.isKey, not ProjectKeys.
        pre(SuggestionKeys.isKey(suggestionId)) { "a suggestion, by its id" }
        // A name is given exactly when the choice is TRACK, and then it must be non-blank and at
        // most 200 characters.
        pre((choice == SuggestionChoice.TRACK) == (name != null) && (name == null || (name.isNotBlank() && name.length <= 200))) {
            "a track, and only a track, says the project's name"
        }
        // A projectId is given exactly when the choice is ADD, and it must pass isKey. A TRACK and
        // an ADD therefore never carry both.
        pre((choice == SuggestionChoice.ADD) == (projectId != null) && (projectId == null || ProjectKeys.isKey(projectId))) {
            "an add, and only an add, names a tracked project"
        }
        // The note is checked with isNotEmpty, not isNotBlank, so a note of only spaces passes.
        pre(note == null || (note.isNotEmpty() && note.length <= 4000)) { "a note of up to 4,000 characters, or none" }
        pre(ProjectKeys.isUuid(idempotencyKey)) { "one key per choice" }
        val args = ChiefJson.objectOf(
            "suggestionId" to suggestionId, "choice" to choice.raw, "name" to name,
            "projectId" to projectId, "note" to note, "idempotencyKey" to idempotencyKey,
        )
        return SuggestionChosen.of(tools.call("chief_project_suggestion_choose", args))
    }

    /** The card about the person. */
    suspend fun aboutYou(): AboutYou = AboutYou.of(tools.call("chief_about_you"))

    /** Records that the person saw this version of the card. */
    suspend fun aboutYouSeen(version: Int) {
        // Version 0 or any negative value is refused.
        pre(version >= 1) { "a card's version, from 1" }
        val args = ChiefJson.objectOf("version" to version)
        val result = tools.call("chief_about_you_seen", args)
        // The reply must contain a "seen" object; its contents are not read.
        if (result.get("seen")?.obj == null) throw ChiefError.unreadable("chief_about_you_seen")
    }

    /** Sharing, over the same tools. */
    val sharing: ProjectSharingApi get() = ProjectSharingApi(tools)

    /** Answers a line on the person's card. */
    suspend fun reviewCard(lineId: String?, action: TakeawayAction, text: String?, idempotencyKey: String): TakeawayOutcome {
        // ADD is the only action without a line id; every other action must name one.
        pre((action == TakeawayAction.ADD) == (lineId == null)) { "an add names no line; every other choice names one" }
        pre(lineId == null || ProjectKeys.isUuid(lineId)) { "a line by its identity" }
        // Text is required for every action except WITHDRAW, so ADD and CORRECT both carry words.
        // Unlike reviewTakeaway, the text's length is not checked here.
        pre((action == TakeawayAction.WITHDRAW) == (text == null)) { "only a withdrawal has no words" }
        pre(ProjectKeys.isUuid(idempotencyKey)) { "one key per choice" }
        // The view is fixed to "card:self", and for an add lineId goes out as null.
        val args = ChiefJson.objectOf(
            "viewKey" to "card:self", "lineId" to lineId, "action" to action.raw,
            "text" to text, "idempotencyKey" to idempotencyKey,
        )
        val result = tools.call("chief_takeaway_review", args)
        // The reply is accepted on the same rule as in reviewTakeaway: "recorded" or "duplicate"
        // must be true.
        if (result.get("recorded")?.bool != true && result.get("duplicate")?.bool != true) {
            throw ChiefError.unreadable("chief_takeaway_review")
        }
        return TakeawayOutcome(
            result.get("applied")?.get("status")?.string,
            result.get("applied")?.get("refused")?.string,
            result.get("duplicate")?.bool == true,
        )
    }

    companion object
}
