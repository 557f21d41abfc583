package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpaceNamedSession
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * The pure shaping behind the people tab's tree.
 *
 * It joins who each agent serves ([SpacePeople]) with what the collaboration feed says each agent
 * is doing, into rows a person can scan. It carries no Android type, no client and no dialog.
 * Operations state the caller's promise with `pre` and answer with `post` or a postcondition
 * `check`.
 *
 * Names come from [SpaceWords]; the liveness words are [SpacePeopleWords]'.
 */
object PeopleTreeWords {

    // -------- The agent count, the summary line's totals ---------------------------------

    /** The number of agents in words: "No agents", "1 agent", "3 agents". */
    fun agents(
        count: Int,
    ): String {
        pre(count >= 0) { "a count" }
        return when (count) {
            0 -> "No agents"
            1 -> "1 agent"
            else -> "$count agents"
        }
    }

    // -------- The settled expander, the quiet count and its names ---------------------------

    /**
     * The summary's tail for a settled expander: the count of quiet agents, then their names
     * joined with commas.
     */
    fun quiet(
        names: List<String>,
    ): String {
        // With ["north", "south"], this gives "2 quiet · north, south".
        pre(names.isNotEmpty() && names.all { it.isNotEmpty() }) { "a quiet agent, named" }
        return "${names.size} quiet · ${names.joinToString(", ")}"
    }

    /**
     * A sentence shortened for the summary line, without its closing period; the whole sentence,
     * trimmed, when shortening leaves nothing.
     */
    fun uneven(
        less: String,
    ): String {
        pre(less.isNotBlank()) { "a sentence" }
        // The fallback keeps the result non-empty: the blank check above guarantees less.trim()
        // has text.
        val cleaned = SpacePeopleWords.text(less, 300)
            .removeSuffix(".")
            .trimEnd()
            .ifEmpty { less.trim() }
        check(ContractKind.POSTCONDITION, cleaned.isNotEmpty()) { "words" }
        return cleaned
    }

    // -------- The joining: which run an agent is in -----------------------------------------

    /** The last live run of [agent] in [runs], or null. */
    fun liveRun(
        runs: List<ConversationWork>,
        agent: SpaceAgent?,
    ): ConversationWork? {
        val id = agent?.id?.lowercase() ?: return null
        // The lowercased id is compared exactly, so only runs whose agentId is already lowercase
        // match. When several match, the last one in list order wins.
        val run = runs.lastOrNull { it.agentId == id && it.live }
        check(ContractKind.POSTCONDITION, run == null || run.agentId == id) { "that agent's live run" }
        return run
    }

    // -------- The live row, its status line -----------------------------------------------

    /** The status word of a row, followed by its age when known; empty for a quiet row. */
    fun status(
        row: TreeRow,
    ): String {
        val word = when (row.status) {
            TreeStatus.WORKING -> "Working"
            TreeStatus.WAITING -> row.waitingOn ?: "Waiting on someone"
            TreeStatus.QUIET -> return ""
        }
        // With a since of "5m", this gives "Working · 5m". With no since, it gives the bare word.
        val line = word + (row.since?.let { " · $it" } ?: "")
        check(ContractKind.POSTCONDITION, line.startsWith(word)) { "the word first" }
        return line
    }

    /** The waiting-on label, or a generic one when the label doesn't read as waiting. */
    fun waitingOn(
        label: String?,
    ): String {
        // The match is case-sensitive. A null label, or one that doesn't begin with "Waiting",
        // gets the generic words.
        val line = SpacePeopleWords.text(label, 120)
            .takeIf { it.startsWith("Waiting") } ?: "Waiting on someone"
        check(ContractKind.POSTCONDITION, line.startsWith("Waiting")) { "who it waits on" }
        return line
    }

    /** [doing], naming whom it is for when known. */
    fun forWhom(
        doing: String,
        whom: String?,
    ): String =
        if (whom != null) "$doing, for $whom" else doing

    /** The first name of whoever asked for [run], unless it is the viewer or the agent's owner. */
    fun askerOf(
        run: ConversationWork?,
        agent: SpaceAgent?,
    ): String? {
        // The asker is hidden when the viewer asked. It is also hidden when the asker has the same
        // first name as the owner. If the owner has no first name, the asker is kept.
        if (run == null || agent == null || run.askedByViewer) return null
        val asker = ConversationWork.firstName(run.askedByName) ?: return null
        val owner = ConversationWork.firstName(agent.owner.name)
        return asker.takeIf { it != owner }
    }

    /** A row built from the agent + the captured participants it owns + the feed's run for it. */
    fun row(
        key: String,
        agentName: String,
        agent: SpaceAgent?,
        participants: List<CollaborationParticipant>,
        nowMs: Long,
        runs: List<ConversationWork> = emptyList(),
    ): TreeRow {
        pre(key.isNotEmpty() && agentName.isNotEmpty()) { "a row by its agent, named" }
        val run = liveRun(runs, agent)
        val asking = askerOf(run, agent)
        // The freshest active participant is the authority for the one line.
        val live = participants.filter { status(it, nowMs) != TreeStatus.QUIET }
        // A participant with no known age counts as Long.MAX_VALUE, so any participant with a
        // known age is picked over it; the smallest age is the freshest.
        val head = live.minByOrNull { it.ageMillis(nowMs) ?: Long.MAX_VALUE }
        if (head == null) {
            // This row's age is Long.MAX_VALUE so the sort by ageMillis in tree puts it after
            // every busy row that has a known age.
            return if (run != null) {
                // A live run without an active participant still reads as working, with no age.
                TreeRow(
                    key, agentName, agent, TreeStatus.WORKING, null,
                    Long.MAX_VALUE, null, "Working", run, asking,
                )
            } else {
                // A quiet row carries age 0 and no text; tree keeps it out of the sorted busy
                // list.
                TreeRow(
                    key, agentName, agent, TreeStatus.QUIET, null, 0L,
                    null, null,
                )
            }
        }
        // The head was taken from the non-quiet participants, so this is WORKING or WAITING.
        val status = status(head, nowMs)
        val knownAge = head.ageMillis(nowMs)
        val age = knownAge ?: Long.MAX_VALUE
        val title = SpacePeopleWords.title(
            head.name,
            head.nameSelected,
            head.resources.firstOrNull()?.repoId,
        )
        // A title equal to "Working" or to the agent's own name is dropped so the line doesn't
        // repeat the status word or the row's heading.
        val label = title.takeIf { it != "Working" && it != agentName }
        val statement = firstLine(head.statement)
        val row = when {
            // A waiting row ignores the progress text and shows the statement, else the label; the
            // waiting-on words go in their own field.
            status == TreeStatus.WAITING -> TreeRow(
                key, agentName, agent, status,
                knownAge?.let { SpacePeopleWords.since(it, false) },
                age, waitingOn(head.progress?.label),
                statement ?: label, run, asking,
            )
            else -> {
                // The participant's own progress text first, then its statement, then its title.
                val body = head.progress?.text?.let { SpacePeopleWords.text(it, 300) }
                    ?.takeIf { it.isNotEmpty() }
                TreeRow(
                    key, agentName, agent, status,
                    knownAge?.let { SpacePeopleWords.since(it, false) },
                    age, null,
                    body ?: statement ?: label ?: if (run != null) "Working" else null,
                    run, asking,
                )
            }
        }
        return row
    }

    // -------- The tree — pure assembly from the tab's own real answers ----------------------

    /**
     * Assembles the whole tree: you first, then the other members, then guests, each with the
     * rows of their own agents and of the active work they own that no roster agent carries.
     */
    fun tree(
        here: SpacePeople,
        collaboration: List<CollaborationParticipant>?,
        nowMs: Long,
        runs: List<ConversationWork>,
    ): PeopleTreeView {
        // The three filters split people into disjoint groups, so each person appears once; the
        // postcondition below relies on this. A guest who is you is listed with the guests.
        val members = here.people.filter { it.you && !it.guest } +
            here.people.filter { !it.you && !it.guest } +
            here.people.filter { it.guest }
        // When ids repeat, the first participant is kept, and at most 200 participants are used.
        val captured = (collaboration ?: emptyList()).distinctBy { it.id }.take(200)
        // Keys are lowercased so the agent lookup below matches ids regardless of case.
        val byAgent = captured.groupBy { it.agentId.lowercase() }
        val rosterIds = here.agents.map { it.id.lowercase() }.toSet()
        // An agent belongs to you when it is yours, else to its owner by id, else to whoever lists it.
        val ownerOf: (SpaceAgent) -> SpacePerson? = { agent ->
            if (agent.yours) {
                members.firstOrNull { it.you }
            } else {
                members.firstOrNull { person ->
                    val userId = agent.owner.userId
                    userId != null && userId.equals(person.id, ignoreCase = true)
                } ?: members.firstOrNull { person ->
                    person.agentIds.any { it.equals(agent.id, ignoreCase = true) }
                }
            }
        }
        // Work belongs to you when you own its context, else to its owner by id, else to the one
        // other member with its owner's name.
        val ownerOfWork: (CollaborationParticipant) -> SpacePerson? = { work ->
            if (work.viewerOwnsContext) {
                members.firstOrNull { it.you }
            } else {
                // The viewer is excluded here because owning the context is what makes work the
                // viewer's.
                members.firstOrNull { !it.you && work.ownerId.equals(it.id, ignoreCase = true) }
                    ?: work.ownerName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                        members.filter { !it.you && it.name.trim() == name }.singleOrNull()
                    }
            }
        }
        // Active work of agents outside the roster, paired with the id of the person who owns it.
        val unrostered = captured
            .filter { it.agentId.lowercase() !in rosterIds && status(it, nowMs) != TreeStatus.QUIET }
            .mapNotNull { work ->
                ownerOfWork(work)?.let { owner ->
                    owner.id to row(
                        "work:${work.id}",
                        SpacePeopleWords.title(work.name, work.nameSelected, work.resources.firstOrNull()?.repoId),
                        null, listOf(work), nowMs,
                    )
                }
            }
        // An agent whose owner is not found among the members gets no row under anyone.
        val treePeople = members.map { person ->
            val rows = here.agents.filter { ownerOf(it)?.id == person.id }
                .map { agent ->
                    row(
                        agent.id.lowercase(), SpaceWords.agentName(agent), agent,
                        byAgent[agent.id.lowercase()] ?: emptyList(), nowMs, runs,
                    )
                } + unrostered.filter { it.first == person.id }.map { it.second }
            TreePerson(
                person = person,
                busy = rows.filter { it.status != TreeStatus.QUIET }.sortedBy { it.ageMillis },
                quiet = rows.filter { it.status == TreeStatus.QUIET },
            )
        }
        // The total counts only working rows; waiting rows are busy but not counted.
        val working = treePeople.sumOf { person -> person.busy.count { it.status == TreeStatus.WORKING } }
        val base = PeopleTreeView(treePeople, working)
        post(base.people.size == here.people.size) { "everyone in the space" }
        post(
            base.people.all { person ->
                here.agents.filter { ownerOf(it)?.id == person.person.id }
                    .all { agent ->
                        (person.busy + person.quiet).count { it.agent?.id == agent.id } == 1
                    }
            }
        ) { "every agent of a person shown is exactly one row" }
        return base
    }

    /**
     * The sessions owned by [person]: a session's owner is found by id, else by the one person
     * with its owner's name.
     */
    fun sessionsOf(
        person: SpacePerson,
        people: List<SpacePerson>,
        sessions: List<SpaceNamedSession>,
    ): List<SpaceNamedSession> =
        sessions.filter { session ->
            val owner = session.ownerId?.let { ownerId ->
                people.firstOrNull { it.id.equals(ownerId, ignoreCase = true) }
            } ?: session.ownerName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                people.filter { it.name.trim() == name }.singleOrNull()
            }
            // A session whose owner can't be found, or whose name is shared by two people, belongs
            // to no one.
            owner?.id == person.id
        }
            .also { list -> post(list.size <= sessions.size) { "only sessions here" } }

    /** The first non-empty line of [statement], shortened; null when there is none. */
    fun firstLine(statement: String?): String? {
        // For "\n  Fix build\nmore", the line kept is "Fix build", which is then shortened to at
        // most 200.
        val clean = statement?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
            ?.let { SpacePeopleWords.text(it, 200) }
        return clean?.takeIf { it.isNotEmpty() }
    }

    /**
     * Quiet when the participant is inactive; waiting when it waits on a person or is blocked;
     * working otherwise.
     */
    fun status(
        participant: CollaborationParticipant,
        nowMs: Long,
    ): TreeStatus {
        // An inactive participant is quiet even when its progress state says waiting or blocked.
        if (!participant.active(nowMs)) return TreeStatus.QUIET
        return if (
            participant.progress?.state == "waiting_on_person" ||
            participant.progress?.state == "blocked"
        ) {
            TreeStatus.WAITING
        } else {
            TreeStatus.WORKING
        }
    }

}
