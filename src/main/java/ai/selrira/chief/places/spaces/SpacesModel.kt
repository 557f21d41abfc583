package ai.selrira.chief.places.spaces

import kotlinx.serialization.json.JsonElement
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.client.places.SpaceProjectCode
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.places.AddAgentApi
import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.DraftChanges
import ai.selrira.chief.client.places.GuestAgent
import ai.selrira.chief.client.places.GuestSamePerson
import ai.selrira.chief.client.places.HeldAnswer
import ai.selrira.chief.client.places.ManagedSpace
import ai.selrira.chief.client.places.RowOrg
import ai.selrira.chief.client.places.SpaceAddable
import ai.selrira.chief.client.places.SpaceAddableCap
import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpaceCounts
import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpaceDiscussion
import ai.selrira.chief.client.places.SpaceDiscussions
import ai.selrira.chief.client.places.SpaceDraft
import ai.selrira.chief.client.places.SpaceDraftView
import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.client.places.SpaceInvitation
import ai.selrira.chief.client.places.SpaceInvite
import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpaceLiveCap
import ai.selrira.chief.client.places.SpaceLogLine
import ai.selrira.chief.client.places.SpaceManagementCap
import ai.selrira.chief.client.places.SpaceManagementFilter
import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.client.places.SpaceMemory
import ai.selrira.chief.client.places.SpaceMemoryAsk
import ai.selrira.chief.client.places.SpaceNamedSession
import ai.selrira.chief.client.places.SpaceOffer
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpaceProposal
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.client.places.SpaceStreamEvent
import ai.selrira.chief.client.places.SpaceSummary
import ai.selrira.chief.client.places.SpaceSystemLevel
import ai.selrira.chief.client.places.SpaceTagChip
import ai.selrira.chief.client.places.SpaceBoardApi
import ai.selrira.chief.client.places.SpaceBringIn
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.client.places.SpacesApi
import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.client.places.filing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.filing.FilingModel
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.HeldAllowWords
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.UndoHolds
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The store key an agent's level is held under, per Space. */
fun levelHeldKey(spaceId: String, agent: String): String {
    pre(spaceId.isNotEmpty() && agent.isNotEmpty()) { "a space and an agent" }
    // Agent is lowercased, so "Bob" in space "s1" maps to "level:s1:bob".
    return "level:$spaceId:${agent.lowercase()}"

}

/**
 * The spaces of the signed-in account, what is known about each, and everything a person does to
 * them. Built by the chat with its scope and connected with the account's api.
 */
class SpacesModel(val scope: CoroutineScope) {

    /** A read of something the place shows. */
    sealed interface LoadState {
        data object Idle : LoadState
        data object Loading : LoadState
        data class Failed(val words: String) : LoadState
    }

    /** A change to a space's link. */
    sealed interface ShareChange {
        data object Make : ShareChange
        data object Stop : ShareChange
        data class AskFirst(val ask: Boolean) : ShareChange
        data class Decide(val request: SpaceShareLink.Person, val member: Boolean) : ShareChange {
            val person: SpaceShareLink.Person get() = request
            val admit: Boolean get() = member
        }
    }

    /** Where the space's settings go back to. */
    sealed interface ManageReturn {
        data class Chat(val id: String) : ManageReturn
    }

    // ---- the connection ----

    private var api: SpacesApi? = null
    private var chief: ChiefApi? = null
    private var account: String = ""

    /** Bumped on every connect and disconnect, so a late answer for an earlier one is dropped. */
    var connection: Int = 0
        private set

    var connected by mutableStateOf(false)
        private set

    /** The sync engine the places reach through this model; set by the app. */
    var sync: SyncEngine? = null

    /** Supplies the chief the sync writes to; set by the app. */
    var chiefApiProvider: (() -> ChiefApi?)? = null

    val security = SpaceSecurityModel(scope)
    val filing = FilingModel()
    val holds = UndoHolds(scope)

    fun connect(api: ChiefApi, account: String) {
        connection += 1
        this.chief = api
        this.api = api.spaces
        this.account = account
        security.connect(api.spaces.security)
        filing.connect(api.filing)
        connected = true
    }

    fun disconnect() {
        connection += 1
        api = null
        chief = null
        account = ""
        connected = false
        security.reset()
        filing.reset()
        holds.clear()
        summaries = emptyList()
        counts = null
        invitations = emptyList()
        tagChips = emptyList()
        tag = null
        listState = LoadState.Idle
        managementRows = null
        managementCaps = emptyList()
        managementTags = emptyList()
        managementNext = null
        managementError = null
        chosen = null
        open = null
        details = emptyMap()
        people = emptyMap()
        access = emptyMap()
        discussions = emptyMap()
        levels = emptyMap()
        memories = emptyMap()
        shareLinks = emptyMap()
        guests = emptyMap()
        requests = emptyMap()
        logs = emptyMap()
        logNotes = emptyMap()
        activity = emptyMap()
        inviteCandidates = emptyMap()
        addable = emptyMap()
        heldAnswers = emptyMap()
        notice = null
    }

    /** Whether [connection] is still the live one. */
    fun active(connection: Int): Boolean = connected && connection == this.connection

    /** Whether [connection] is still the live one and belongs to [owner]. */
    fun sameAccount(connection: Int, owner: String): Boolean = active(connection) && owner == account

    // ---- what every action shares ----

    var notice by mutableStateOf<String?>(null)
    var acting by mutableStateOf(false)

    /**
     * Runs one change with [acting] raised; its words, when not empty, become the notice, and a
     * refusal's words do too. Gives whether it went through.
     */
    private suspend fun act(change: suspend (SpacesApi) -> String): Boolean {
        val api = api ?: return false
        val at = connection
        acting = true
        return try {
            val said = change(api)
            if (active(at) && said.isNotEmpty()) notice = said
            true
        } catch (e: ChiefError) {
            if (active(at)) notice = e.message
            false
        } finally {
            acting = false
        }
    }

    /** Keys a request can be sent again under. */
    val requestKeys: MutableMap<String, String> = mutableMapOf()

    fun newRequestKey(): String = UUID.randomUUID().toString()

    fun requestKey(request: String): String = requestKeys.getOrPut(request) { newRequestKey() }

    /** A page of the server opened signed in, through a hand-off link. */
    suspend fun pageHandoff(path: String): String {
        val api = api ?: throw ChiefError.wentWrong()
        return api.pageHandoff(path)
    }

    fun addAgentApi(): AddAgentApi? = api?.addAgent

    // ---- projects shared into a space ----

    /** One read of the projects shared into a space (the list, a project, its sources). */
    suspend fun projectRead(tool: String, space: String, connection: String? = null, cursor: String? = null, handle: String? = null): JsonElement =
        (api ?: throw ChiefError.wentWrong()).projectRead(tool, space, connection, cursor, handle)

    /** A code folder of a shared project, read live on its owner's machine. */
    suspend fun projectCode(space: String, project: String, handle: String): SpaceProjectCode =
        (api ?: throw ChiefError.wentWrong()).projectCode(space, project, handle)

    /** One page of a shared source; [cursor] continues the same source. */
    suspend fun projectSource(space: String, project: String, handle: String, cursor: String?): SpaceProjectSourcePage =
        SpaceProjectSourcePage.of(
            (api ?: throw ChiefError.wentWrong()).projectRead("chief_space_source", space, project, cursor, handle),
            handle = handle,
        )

    // ---- the list of spaces ----

    var summaries by mutableStateOf<List<SpaceSummary>>(emptyList())
    var counts by mutableStateOf<SpaceCounts?>(null)
    var invitations by mutableStateOf<List<SpaceInvitation>>(emptyList())
    var tagChips by mutableStateOf<List<SpaceTagChip>>(emptyList())
    var tag by mutableStateOf<String?>(null)
    var listState by mutableStateOf<LoadState>(LoadState.Idle)

    /** Moves whenever a space's projects change, so the places that show them read again. */
    var projectEpoch by mutableStateOf(0)

    /** The reads of the list asked, and the newest whose answer (or a change since) it shows. */
    private var reads = 0
    private var shown = 0

    suspend fun refresh() {
        val api = api ?: return
        val at = connection
        val read = ++reads
        listState = LoadState.Loading
        try {
            coroutineScope {
                val list = async { api.list(tag) }
                val counted = async { api.counts() }
                val invited = async { api.invitations() }
                val chips = async { api.tagChips() }
                awaitAll(list, counted, invited, chips)
                val got = list.await()
                // A later read has answered, or a change was made since this one asked (an invitation answered): this older
                // answer would bring back what it changed.
                if (!active(at) || read <= shown) return@coroutineScope
                shown = read
                summaries = got
                counts = counted.await()
                invitations = invited.await()
                tagChips = chips.await()
                listState = LoadState.Idle
            }
            // The managed rows replace the list once read, so they are read again with it.
            if (managementRows != null) readManagement(quiet = true)
        } catch (e: ChiefError) {
            if (active(at)) listState = LoadState.Failed(e.message)
        }
    }

    /** Called when something about [space] (or, with null, about any space) may have changed. */
    fun spaceChanged(space: String?) {
        if (!connected) return
        scope.launch {
            refresh()
            // A change names a space's stream by its conversation's UUID; the details go by the space's ULID.
            if (space != null) details.values.firstOrNull { it.id == space || it.conversationId == space }?.let { loadSpace(it.id) }
        }
    }

    fun row(id: String) = counts?.spaces?.firstOrNull { it.id == id }

    fun orgOf(id: String): RowOrg? =
        summaries.firstOrNull { it.id == id }?.org ?: managementRows?.firstOrNull { it.id == id }?.org

    fun name(id: String): String = knownName(id) ?: "this space"

    fun knownName(id: String): String? =
        details[id]?.name ?: summaries.firstOrNull { it.id == id }?.name
            ?: row(id)?.name ?: managementRows?.firstOrNull { it.id == id }?.name

    suspend fun chooseTag(tag: String?) {
        this.tag = tag
        refresh()
    }

    // ---- the management list ----

    var managementQuery by mutableStateOf("")
    var managementCapId by mutableStateOf<String?>(null)
    var managementRows by mutableStateOf<List<ManagedSpace>?>(null)
    var managementCaps by mutableStateOf<List<SpaceManagementCap>>(emptyList())
    var managementTags by mutableStateOf<List<SpaceTagChip>>(emptyList())
    var managementNext by mutableStateOf<String?>(null)
    var managementError by mutableStateOf<String?>(null)

    val managementFilter: SpaceManagementFilter
        get() = SpaceManagementFilter(managementQuery.trim().ifEmpty { null }, tag, managementCapId)

    suspend fun readManagement(quiet: Boolean = false) {
        val api = api ?: return
        val at = connection
        val filter = managementFilter
        try {
            val page = api.management(filter)
            if (!active(at) || filter != managementFilter) return
            managementRows = page.rows
            managementCaps = page.caps
            managementTags = page.tags
            managementNext = page.next
            managementError = null
        } catch (e: ChiefError) {
            if (active(at) && !quiet) managementError = e.message
        }
    }

    suspend fun readMoreManagement() {
        val api = api ?: return
        val next = managementNext ?: return
        val at = connection
        val filter = managementFilter
        try {
            val page = api.management(filter.copy(cursor = next))
            if (!active(at) || filter != managementFilter) return
            managementRows = (managementRows.orEmpty() + page.rows).distinctBy { it.id }
            managementNext = page.next
            managementError = null
        } catch (e: ChiefError) {
            if (active(at)) managementError = e.message
        }
    }

    // ---- invitations and joining ----

    suspend fun answer(invitation: SpaceInvitation, accept: Boolean) {
        val joined = Ref.ObjectRef<String?>()
        if (act { api ->
                joined.element = api.answerInvitation(invitation.id, accept)
                if (accept) "You joined ${invitation.spaceName}." else "Declined. ${invitation.spaceName} isn't in your spaces."
            }) {
            invitations = invitations.filter { it.id != invitation.id }
            shown = reads
            refresh()
        }
    }

    suspend fun accept(invitation: SpaceInvitation) = answer(invitation, true)

    suspend fun decline(invitation: SpaceInvitation) = answer(invitation, false)

    suspend fun join(link: String) {
        val joined = Ref.ObjectRef<ai.selrira.chief.client.places.SpaceJoined?>()
        if (act { api -> joinDone(api, link, joined) }) refresh()
    }

    // ---- one space: choosing it and reading it ----

    var chosen by mutableStateOf<String?>(null)
    var manageReturn by mutableStateOf<ManageReturn?>(null)
    var manage by mutableStateOf<String?>(null)
    var tool by mutableStateOf<String?>(null)
    var lastSpace by mutableStateOf<Pair<String, String>?>(null)
    var manageState by mutableStateOf<LoadState>(LoadState.Idle)

    /** The space conversation the chat shows, if any. */
    var open by mutableStateOf<SpaceDiscussionRef?>(null)

    /** Opens (or, with null, leaves) a space's settings; [from] is the conversation they came from. */
    fun choose(space: String?, from: SpaceDiscussionRef? = null) {
        chosen = space
        manageReturn = from?.let { ManageReturn.Chat(discussions[it.space]?.conversationId ?: it.space) }
    }

    var details by mutableStateOf<Map<String, SpaceDetail>>(emptyMap())
    var people by mutableStateOf<Map<String, SpacePeople>>(emptyMap())
    var access by mutableStateOf<Map<String, SpacePeople>>(emptyMap())
    var discussions by mutableStateOf<Map<String, SpaceDiscussions>>(emptyMap())
    var memories by mutableStateOf<Map<String, SpaceMemory?>>(emptyMap())
    var shareLinks by mutableStateOf<Map<String, SpaceShareLink>>(emptyMap())
    var guests by mutableStateOf<Map<String, List<SpaceGuest>>>(emptyMap())
    var requests by mutableStateOf<Map<String, List<SpaceRequest>>>(emptyMap())
    var logs by mutableStateOf<Map<String, List<SpaceLogLine>>>(emptyMap())
    var logNotes by mutableStateOf<Map<String, String>>(emptyMap())
    var activity by mutableStateOf<Map<String, List<SpaceStreamEvent>>>(emptyMap())

    /** Reads what the settings of [space] show: the space, its people, discussions, log and asks. */
    suspend fun loadSpace(space: String) {
        val api = api ?: return
        val at = connection
        if (details[space] == null) manageState = LoadState.Loading
        try {
            val detail = api.space(space)
            if (!active(at)) return
            details = details + (space to detail)
            manageState = LoadState.Idle
        } catch (e: ChiefError) {
            if (active(at)) manageState = LoadState.Failed(e.message)
            return
        }
        coroutineScope {
            launch { loadPeople(space) }
            launch { keep(at) { val got = api.discussions(space); if (active(at)) discussions = discussions + (space to got) } }
            launch { keep(at) { val got = api.requests(space); if (active(at)) requests = requests + (space to got) } }
            launch { keep(at) { val got = api.activity(space, 20); if (active(at)) activity = activity + (space to got) } }
            launch {
                try {
                    val lines = api.log(space, 50)
                    if (active(at)) {
                        logs = logs + (space to lines)
                        logNotes = logNotes - space
                    }
                } catch (e: ChiefError) {
                    if (active(at)) logNotes = logNotes + (space to e.message)
                }
            }
            launch { keep(at) { val got = api.guests.guests(space).guests; if (active(at)) guests = guests + (space to got) } }
        }
    }

    /** A read whose refusal leaves what was there. */
    private suspend fun keep(at: Int, read: suspend () -> Unit) {
        try {
            read()
        } catch (e: ChiefError) {
            if (active(at)) Unit
        }
    }

    fun reloadSpace(space: String) {
        scope.launch { loadSpace(space) }
    }

    suspend fun loadPeople(space: String): Boolean {
        val api = api ?: return false
        val at = connection
        return try {
            val here = api.people(space, access = true, sessions = true)
            if (active(at)) {
                people = people + (space to here)
                access = access + (space to here)
            }
            true
        } catch (e: ChiefError) {
            if (active(at)) notice = e.message
            false
        }
    }

    /** Reads who is in the space and its discussions for the conversation's frame. */
    suspend fun loadFrame(space: String): Boolean {
        val api = api ?: return false
        val at = connection
        keep(at) { val got = api.discussions(space); if (active(at)) discussions = discussions + (space to got) }
        return try {
            val here = api.people(space, access = false, sessions = true)
            if (active(at)) people = people + (space to here)
            true
        } catch (e: ChiefError) {
            false
        }
    }

    /** Reads again what the open space conversation shows. */
    suspend fun loadTalk() {
        val space = open?.space ?: return
        loadFrame(space)
    }

    suspend fun loadMemory(space: String) {
        val api = api ?: return
        val at = connection
        keep(at) {
            val memory = api.memory(space)
            if (active(at)) memories = memories + (space to memory)
        }
    }

    suspend fun loadShareLink(space: String) {
        val api = api ?: return
        val at = connection
        keep(at) {
            val link = api.shareLink(space)
            if (active(at)) shareLinks = if (link == null) shareLinks - space else shareLinks + (space to link)
        }
    }

    /** Reads again who has arrived in a space just made, for its bring-in card. */
    suspend fun readArrival(space: String) {
        val api = api ?: return
        val at = connection
        keep(at) {
            val here = api.people(space, access = false, sessions = true)
            if (active(at)) people = people + (space to here)
        }
    }

    /** Reads the link a bring-in card shows, and notes when its QR code can't be read. */
    suspend fun readArrivalLink(space: String, arrival: SpaceBringIn) {
        if (arrival.link == null) return
        loadShareLink(space)
        linkQrMissing = if (shareLinks[space]?.qrPng == null) linkQrMissing + space else linkQrMissing - space
    }

    var liveCaps by mutableStateOf<List<SpaceLiveCap>>(emptyList())
    var liveCapsRead by mutableStateOf(false)

    suspend fun loadLiveCaps() {
        val api = api ?: return
        val at = connection
        keep(at) {
            val caps = api.liveCaps()
            if (active(at)) {
                liveCaps = caps
                liveCapsRead = true
            }
        }
    }

    fun reloadRequests() {
        val space = chosen ?: open?.space ?: return
        val api = api ?: return
        val at = connection
        scope.launch { keep(at) { val got = api.requests(space); if (active(at)) requests = requests + (space to got) } }
    }

    // ---- renaming, describing, tagging, shelving ----

    suspend fun renameSpace(space: String, words: String) {
        if (act { api -> renameSpaceMessage(api, space, words) }) spaceChanged(space)
    }

    suspend fun saveAbout(text: String, space: String) {
        if (act { api -> saveAboutMessage(api, space, text) }) loadSpace(space)
    }

    suspend fun saveTags(line: String, space: String) {
        val detail = details[space] ?: return
        val tags = line.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
        val have = detail.tags.map { it.lowercase() }.toSet()
        val want = tags.map { it.lowercase() }.toSet()
        if (act { api -> saveTagsMessage(api, space, have, want, detail, tags) }) spaceChanged(space)
    }

    suspend fun saveYourTags(line: String, space: String) {
        val tags = line.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
        if (act { api -> saveYourTagsMessage(api, space, tags) }) spaceChanged(space)
    }

    suspend fun setShelf(on: Boolean, space: String) {
        if (act { api -> setShelfNotice(api, space, on) }) loadSpace(space)
    }

    suspend fun shelfOn(space: String) = setShelf(true, space)

    suspend fun shelfOff(space: String) = setShelf(false, space)

    // ---- members and invitations ----

    var inviteCandidates by mutableStateOf<Map<String, List<Contact>>>(emptyMap())

    suspend fun loadInviteCandidates(space: String) {
        val api = api ?: return
        loadInviteCandidates(api, space, this, connection)
    }

    /** Invites by address; gives whether the invitation went out. */
    suspend fun invite(space: String, email: String, directAccess: Boolean = false): Boolean {
        val request = "$space/$email"
        return act { api -> inviteByAddress(api, space, email.trim(), this, request, false) }
            .also { if (it) loadSpace(space) }
    }

    /** Invites a person on Chief; gives whether it went through. */
    suspend fun invite(contact: Contact, space: String, directAccess: Boolean = false): Boolean {
        val request = "$space/${contact.id}"
        return act { api -> inviteKnownContact(api, space, contact, this, request, false) }
            .also { if (it) loadSpace(space) }
    }

    suspend fun inviteContact(contact: Contact, space: String) {
        invite(contact, space)
    }

    fun inviteByEmail(space: String, email: String) {
        scope.launch { invite(space, email) }
    }

    fun inviteByPick(space: String, contact: Contact) {
        scope.launch { invite(contact, space) }
    }

    suspend fun cancel(invite: SpaceInvite, space: String, quiet: Boolean = false) {
        if (act { api -> cancelInvitation(api, invite, quiet) }) loadSpace(space)
    }

    suspend fun setRole(member: SpaceMember, admin: Boolean, space: String) {
        if (act { api -> setRoleNotice(api, space, member, admin) }) loadSpace(space)
    }

    suspend fun remove(member: SpaceMember, space: String) {
        if (act { api -> removeMemberReply(api, space, member) }) loadSpace(space)
    }

    // ---- the link, the people at it, and guests ----

    var linkProblems by mutableStateOf<Map<String, String>>(emptyMap())
    var linkQrMissing by mutableStateOf<Set<String>>(emptySet())
    var linkRefused by mutableStateOf<Set<String>>(emptySet())

    /** Applies a change to the space's link; gives whether it went through. */
    suspend fun changeShare(space: String, change: ShareChange, refresh: Boolean = false): Boolean {
        val at = connection
        val owner = account
        val done = act { api -> changeShare(change, api, space, this, at, owner, false) }
        if (!done && change == ShareChange.Make && active(at)) {
            notice?.let { linkProblems = linkProblems + (space to it) }
        }
        if (done && refresh) {
            loadShareLink(space)
            loadPeople(space)
        }
        return done
    }

    /** Lets a person waiting at the link in. */
    suspend fun letIn(space: String, person: SpaceShareLink.Person) {
        if (changeShare(space, ShareChange.Decide(person, true), true)) loadSpace(space)
    }

    // The share sheet shows the space's guests and its link's people: both are read again.
    suspend fun decideGuest(space: String, guest: SpaceGuest, admit: Boolean) {
        if (act { api -> GuestDecision(api, guest, space, admit)() }) { loadSpace(space); loadShareLink(space) }
    }

    suspend fun removeGuest(space: String, guest: SpaceGuest) {
        if (act { api -> removeGuestReply(api, space, guest) }) { loadSpace(space); loadShareLink(space) }
    }

    suspend fun removeGuestAgent(space: String, guest: SpaceGuest, agent: GuestAgent) {
        if (act { api -> removeGuestAgentNote(api, space, guest, agent) }) loadSpace(space)
    }

    suspend fun answerSamePerson(space: String, guest: SpaceGuest, answer: GuestSamePerson.Answer) {
        val question = guest.samePerson?.id ?: return
        if (act { api -> answerSamePerson(api, space, guest, question, answer) }) loadSpace(space)
    }

    // ---- caps in the space ----

    var addable by mutableStateOf<Map<String, SpaceAddable>>(emptyMap())

    suspend fun loadAddable(space: String) {
        val api = api ?: return
        loadAddable(api, space, this, connection)
    }

    /** Brings a cap into the space, with an undo while its window lasts. */
    suspend fun bring(space: String, cap: SpaceAddableCap) {
        val added = Ref.BooleanRef()
        if (act { api -> addCapDone(api, space, cap, added) }) {
            if (added.element) {
                holds.hold("Added ${cap.title}", listOf("cap:${cap.capId}"), undone = {
                    scope.launch { act { api -> undoAddCapNotice(api, space, cap) }; loadSpace(space) }
                }) { }
            }
            loadSpace(space)
        }
    }

    suspend fun remove(cap: SpaceCap, space: String) {
        if (act { api -> removeCapReply(api, space, cap) }) loadSpace(space)
    }

    suspend fun takeOut(space: String, cap: SpaceCap) = remove(cap, space)

    suspend fun setCallable(cap: SpaceCap, space: String, callable: Boolean) {
        if (act { api -> setCallableMessage(api, cap, space, callable) }) loadSpace(space)
    }

    suspend fun setCallable(space: String, cap: SpaceCap, callable: Boolean) = setCallable(cap, space, callable)

    suspend fun setGuests(cap: SpaceCap, space: String, guests: Boolean) {
        if (act { api -> setGuestsNotice(api, cap, space, guests) }) loadSpace(space)
    }

    suspend fun setGuestsOk(space: String, cap: SpaceCap, guests: Boolean) = setGuests(cap, space, guests)

    /** What became of each decided request, by its id. */
    var outcomes by mutableStateOf<Map<String, SpaceOutcome>>(emptyMap())
    var cardNotes by mutableStateOf<Map<String, String>>(emptyMap())
    var deciding by mutableStateOf<Set<String>>(emptySet())

    fun reasonFor(decision: SpaceDecision, reason: String?): String? =
        if (decision == SpaceDecision.DENY) reason?.trim()?.takeIf { it.isNotEmpty() }?.take(500) else null

    fun approvalOutcome(decision: SpaceDecision): SpaceOutcome = when (decision) {
        SpaceDecision.ALLOW -> SpaceOutcome("Allowed", true)
        SpaceDecision.DENY -> SpaceOutcome("Denied", false)
        SpaceDecision.WITHDRAW -> SpaceOutcome("Withdrawn", false)
    }

    suspend fun decide(offer: SpaceOffer, decision: SpaceDecision, reason: String? = null) {
        val space = chosen ?: return
        if (act { api -> OfferDecision(offer, decision, this, reason)(api).words }) loadSpace(space)
    }

    suspend fun decide(proposal: SpaceProposal, decision: SpaceDecision, reason: String? = null) {
        val space = chosen ?: return
        if (act { api -> ProposalDecision(proposal, decision, this, reason)(api).words }) loadSpace(space)
    }

    suspend fun decide(request: SpaceRequest, decision: SpaceDecision, capId: String? = null) {
        val api = api ?: return
        val at = connection
        deciding = deciding + request.id
        try {
            val outcome = RequestDecision(decision, request, capId, this)(api)
            if (!active(at)) return
            if (outcome != null) outcomes = outcomes + (request.id to outcome)
            cardNotes = cardNotes - request.id
            requests = requests + (request.spaceId to api.requests(request.spaceId))
        } catch (e: ChiefError) {
            if (active(at)) cardNotes = cardNotes + (request.id to e.message)
        } finally {
            deciding = deciding - request.id
        }
    }

    suspend fun allow(request: SpaceRequest, capId: String? = null) = decide(request, SpaceDecision.ALLOW, capId)

    suspend fun withdraw(request: SpaceRequest) = decide(request, SpaceDecision.WITHDRAW)

    /** Holds an allowed request for its window; the Undo takes it back. */
    fun holdRequest(request: SpaceRequest, held: HeldAllow, api: SpacesApi) {
        val at = connection
        HeldAllows.hold(
            "request:${request.id}",
            HeldAllowWords.allowed(request.from.name),
            held.effectiveAtMs,
            { undoHeld(api, held); null },
            { error -> if (active(at)) error?.let { notice = it.message } },
            { if (active(at)) reloadRequests() },
        )
        outcomes = outcomes + (request.id to SpaceOutcome("Allowed", true))
    }

    /** Makes a cap from a draft built on the space. */
    suspend fun makeCap(draft: SpaceDraft, space: String, label: String, seconds: Int?) {
        if (act { api -> makeCapMessage(api, draft, label, seconds) }) loadSpace(space)
    }

    // ---- your memory in the space, and memory asks ----

    suspend fun setMemory(space: String, inSpace: Boolean) {
        val at = connection
        val owner = account
        act { api -> setMemoryNotice(api, space, inSpace, this, at, owner) }
    }

    var askOpen by mutableStateOf<SpaceAskRef?>(null)
    var ask by mutableStateOf<SpaceMemoryAsk?>(null)
    var askState by mutableStateOf<LoadState>(LoadState.Idle)

    fun openAsk(space: String, request: String) {
        askOpen = SpaceAskRef(space, request)
        ask = null
        askState = LoadState.Idle
    }

    fun closeAsk() {
        askOpen = null
        ask = null
        askState = LoadState.Idle
    }

    suspend fun loadAsk() {
        val api = api ?: return
        val ref = askOpen ?: return
        val at = connection
        askState = LoadState.Loading
        try {
            val read = api.memoryAsk(ref.space, ref.request)
            if (!active(at) || askOpen != ref) return
            ask = read
            askState = LoadState.Idle
            if (details[ref.space] == null) loadSpace(ref.space)
        } catch (e: ChiefError) {
            if (active(at) && askOpen == ref) askState = LoadState.Failed(e.message)
        }
    }

    suspend fun decideAsk(allow: Boolean) {
        val open = ask ?: return
        if (act { api -> MemoryAskDecision(allow, api, open, this)() }) loadAsk()
    }

    /** Holds an allowed memory ask for its window; the Undo takes it back. */
    fun holdAsk(open: SpaceMemoryAsk, held: HeldAllow, api: SpacesApi) {
        val at = connection
        HeldAllows.hold(
            "memory:${open.id}",
            HeldAllowWords.allowed(open.agentName),
            held.effectiveAtMs,
            { UndoHeldAsk(api, held)(); null },
            { error -> if (active(at)) error?.let { notice = it.message } },
            { if (active(at)) loadAsk() },
        )
    }

    /** A space whose memory page the next frame opens on. */
    var pendingMemorySpace by mutableStateOf<String?>(null)

    fun openMemoryNext(space: String) {
        pendingMemorySpace = space
    }

    fun takeOpenMemory(space: String): Boolean {
        if (pendingMemorySpace != space) return false
        pendingMemorySpace = null
        return true
    }

    // ---- agents in the space ----

    var levels by mutableStateOf<Map<String, SpaceAgentLevels>>(emptyMap())

    /** Reads the space's agent levels; gives whether they were kept. */
    suspend fun loadLevels(space: String, quiet: Boolean = false): Boolean {
        val api = api ?: return false
        val got = Ref.BooleanRef()
        loadSpaceLevels(this, api, space, connection, account, quiet, got)
        return got.element
    }

    fun readLevelsForMentions() {
        val space = open?.space ?: return
        scope.launch { loadLevels(space, true) }
    }

    fun levelHere(space: String, agent: SpaceAgent): AgentLevel? =
        levels[space]?.agent(agent.id)?.takeIf { it.here }?.level ?: agent.level

    /** The agent of the open space with this id. */
    private fun openAgent(agent: String): SpaceAgent? = open?.space?.let { people[it]?.agent(agent) }

    fun readsWhen(agent: String): String? = openAgent(agent)?.readsWhen

    fun levelLine(agent: String): String? = openAgent(agent)?.let { a ->
        levelHere(open!!.space, a)?.let { level -> listOf(level.name, level.words).filter { it.isNotEmpty() }.joinToString(" · ") }
    }

    fun mentionLevel(agent: String): AgentLevel? = openAgent(agent)?.let { levelHere(open!!.space, it) }

    fun isGuest(person: String): Boolean =
        open?.space?.let { space -> people[space]?.people?.firstOrNull { it.id == person }?.guest } == true

    /** Sets one agent's level; a raise is held for its window. Gives whether it went through. */
    suspend fun setLevel(change: SpaceLevelChange, raises: Boolean, note: String? = null): Boolean {
        val done = act { api -> setLevelNotice(api, change, raises && change.level != "here", this, note ?: "").ifEmpty { note ?: "" } }
        if (done) {
            loadLevels(change.spaceId, true)
            loadPeople(change.spaceId)
        }
        return done
    }

    suspend fun setAgentLevel(levels: SpaceAgentLevels, choice: ai.selrira.chief.client.places.SpaceAgentChoice, offer: SpaceLevelOffer, unlocks: Boolean) {
        setLevel(SpaceLevelChange(levels.spaceId, choice.agent, offer.level), unlocks, LevelChoiceWords.raisedTo(offer.name))
    }

    suspend fun changeLevel(change: SpaceLevelChange, raising: Boolean, offer: SpaceLevelOffer, scopeLabel: String): Boolean =
        setLevel(change, raising, LevelChoiceWords.allowedOn(offer.name, scopeLabel))

    /**
     * Grants [level] to [agent] in the space. Full computer first asks the device through
     * [ownHands]; a refused raise says so through [onDenied].
     */
    fun chooseLevel(
        levels: SpaceAgentLevels,
        agent: String,
        level: String,
        ownHands: ((String, () -> Unit) -> Unit)?,
        onDenied: () -> Unit,
    ) {
        val change = SpaceLevelChange(levels.spaceId, agent, level)
        val raises = level != "here"
        val give = { scope.launch { if (!setLevel(change, raises) && level == "full_computer") onDenied() } }
        val name = levels.agent(agent)?.name ?: agent
        if (ownHands != null) ownHands(SpaceLevelWords.unlockReason(name, level, levels.name)) { give() } else give()
    }

    /**
     * Saves what the folders page chose: folders or the whole computer, where, how often and how
     * long; raising asks the device first through [ownHands], and [back] runs once it is saved.
     */
    fun giveLevel(
        levels: SpaceAgentLevels,
        agent: ai.selrira.chief.client.places.SpaceAgentChoice,
        mode: String,
        needsAdmin: Boolean,
        computer: String?,
        folders: List<String>,
        runsPerHour: Int?,
        sandbox: ai.selrira.chief.client.places.SpaceSandboxLimits?,
        asksFirst: Boolean,
        ends: java.time.LocalDate?,
        openFirst: String?,
        computerName: String,
        ownHands: (String, () -> Unit) -> Unit,
        back: () -> Unit,
    ) {
        val change = if (needsAdmin) {
            SpaceLevelChange(levels.spaceId, agent.agent, mode)
        } else {
            SpaceLevelChange(
                levels.spaceId, agent.agent, mode, computer,
                if (mode == "folders") folders else null, runsPerHour, asksFirst, ends?.toString(),
                if (mode == "full_computer") sandbox else null,
            )
        }
        val offer = agent.offer(mode) ?: return
        val raises = SpaceLevelWords.lower(openFirst ?: "here", mode).not()
        val save = { scope.launch { applyFolderLevel(this@SpacesModel, change, raises, offer, computerName, back) } }
        if (raises) ownHands(SpaceLevelWords.unlockReason(agent.name, offer.name, levels.name)) { save() } else save()
    }

    fun add(space: String, agent: String, level: String) {
        scope.launch { setLevel(SpaceLevelChange(space, agent, level), level != "here") }
    }

    /** Adds an agent, or changes its level, with what the steps set for Folders or Full computer. */
    fun add(change: SpaceLevelChange) {
        scope.launch { setLevel(change, change.level != "here") }
    }

    /** Holds a raised level for its window; the Undo takes it back. */
    fun holdLevel(change: SpaceLevelChange, held: HeldAllow, api: SpacesApi, words: String) {
        val at = connection
        HeldAllows.hold(
            levelHeldKey(change.spaceId, change.agent),
            words.ifEmpty { HeldAllowWords.allowed("") },
            held.effectiveAtMs,
            { UndoHeldLevel(api, held)(); null },
            { error -> if (active(at)) error?.let { notice = it.message } },
            { if (active(at)) loadLevels(change.spaceId, true) },
        )
    }

    suspend fun setSystemLevel(space: String, system: SpaceSystemLevel, level: String, until: String?): Boolean {
        val done = act { api -> setSystemLevelNotice(api, system, level, until) }
        if (done) loadLevels(space, true)
        return done
    }

    suspend fun setSystemLevel(levels: SpaceAgentLevels, system: SpaceSystemLevel, level: String) =
        setSystemLevel(levels.spaceId, system, level, null)

    /** Sets a system to full; gives the refusal's words, or null when it went through. */
    suspend fun unlockSystemFull(space: String, system: SpaceSystemLevel): String? =
        if (setSystemLevel(space, system, "full", null)) null else notice

    /** How one of your agents sits in the space, or null when it can't be read. */
    suspend fun agentSpace(space: String, agent: String): AgentSpace? {
        val api = api ?: return null
        return try {
            api.agentSpaces(agent, listOf(space)).firstOrNull { it.spaceId == space }
        } catch (e: ChiefError) {
            null
        }
    }

    /** Turns asks-for-me on or off; gives the agent's row as it now stands. */
    suspend fun setAsksForMe(space: String, agent: String, on: Boolean): AgentSpace? =
        if (act { api -> setAsksForMeMessage(api, space, agent, on) }) agentSpace(space, agent) else null

    /** Pauses or resumes one agent here; gives the agent's row as it now stands. */
    suspend fun setPausedHere(space: String, agent: String, paused: Boolean): AgentSpace? =
        if (act { api -> setAgentPausedMessage(api, space, agent, paused) }) agentSpace(space, agent) else null

    /** Pauses or resumes every agent here; gives the refusal's words, or null. */
    suspend fun setAgentsPaused(space: String, paused: Boolean): String? =
        if (act { api -> api.setAgentsPaused(space, paused); "" }) { loadPeople(space); null } else notice

    /** Takes an agent out of the space; gives whether it went out. */
    suspend fun takeOut(space: String, agent: String): Boolean =
        act { api -> takeOutNotice(api, agent, space) }.also { if (it) loadPeople(space) }

    /** Adds or removes an agent as a participant. */
    suspend fun changeAgent(space: String, agentId: String, enabled: Boolean, owner: String? = null) {
        if (act { api -> changeAgent(api, space, agentId, enabled, owner ?: account) }) loadPeople(space)
    }

    suspend fun addAgent(space: String, agent: String) {
        if (act { api -> api.addAgent.addHere(space, agent); "" }) loadPeople(space)
    }

    suspend fun nameSession(space: String, contextId: String, name: String): Boolean =
        act { api -> nameSessionReply(api, contextId, name) }.also { if (it) loadPeople(space) }

    suspend fun askSession(space: String, session: SpaceNamedSession, message: String) {
        val api = api ?: throw ChiefError.wentWrong()
        api.askSession(space, newRequestKey(), session, message)
    }

    suspend fun askSame(space: String, person: String) = (api ?: throw ChiefError.wentWrong()).askSame(person, space)

    // ---- discussions ----

    var starting by mutableStateOf(false)
        private set

    suspend fun startDiscussion(space: String, title: String, message: String?, key: String): DiscussionStart {
        val api = api ?: return DiscussionStart.Refused(ChiefError.wentWrong().message)
        if (starting) return DiscussionStart.Busy
        starting = true
        return try {
            val started = api.startDiscussion(space, title, message, key)
            discussions[space]?.let { known ->
                discussions = discussions + (space to known.copy(discussions = known.discussions.filter { it.id != started.id } + started))
            }
            DiscussionStart.Started(started.id)
        } catch (e: ChiefError) {
            DiscussionStart.Refused(e.message)
        } finally {
            starting = false
        }
    }

    /** Renames a discussion; gives whether it went through. */
    suspend fun rename(space: String, discussion: String, title: String): Boolean =
        act { api -> api.renameDiscussion(space, discussion, title); "" }.also { if (it) loadFrame(space) }

    suspend fun nameThread(space: String, root: String, title: String): Boolean =
        act { api -> nameThreadReply(api, space, root, title) }.also { if (it) loadFrame(space) }

    /** Archives or restores a discussion; gives whether it went through. */
    suspend fun archive(space: String, discussion: String, archived: Boolean): Boolean =
        act { api -> archiveDone(api, space, discussion, archived); "" }.also { if (it) loadFrame(space) }

    suspend fun unarchiveDiscussion(space: String, discussion: String) = archive(space, discussion, false)

    suspend fun pin(space: String, discussion: String, pinned: Boolean) {
        if (act { api -> pinRoot(api, space, discussion, pinned); "" }) loadFrame(space)
    }

    /** Whether the discussion has a name of its own, when known. */
    fun isNamedNow(space: String, discussion: String): Boolean? =
        discussions[space]?.discussion(discussion)?.let { it.title != null }

    // ---- the conversation's words ----

    /** The words held for the space shown, handed to the chat. */
    var heldWords by mutableStateOf<HeldSpaceWords?>(null)
        private set

    fun holdWords(words: HeldSpaceWords?) {
        heldWords = words
    }

    /** A mention waiting for the space's composer. */
    var nextMention by mutableStateOf<SpaceNextMention?>(null)

    fun mention(choice: SpaceMentionChoice) {
        val space = open?.space ?: return
        nextMention = SpaceNextMention(space, choice)
    }

    fun mentionNext(space: String, choice: SpaceMentionChoice) {
        nextMention = SpaceNextMention(space, choice)
    }

    var heldAnswers by mutableStateOf<Map<String, List<HeldAnswer>>>(emptyMap())

    /** Reads the answers Chief holds in [space] for you to decide. */
    suspend fun loadHeldAnswers(space: String) {
        val api = api ?: return
        val at = connection
        keep(at) {
            val held = api.heldAnswers(space)
            if (active(at)) heldAnswers = heldAnswers + (space to held)
        }
    }

    /** Sends a held answer as your Chief, leaves it to shared sources, or keeps it back. */
    suspend fun decideAnswer(space: String, held: HeldAnswer, send: Boolean, words: String?, sharedOnly: Boolean) {
        val at = connection
        val owner = account
        if (act { api -> AnswerDecision(api, held, space, send, words, sharedOnly, this, at, owner)() }) {
            ReloadAfterDecision(send, sharedOnly, this)()
        }
    }

    // ---- acting as an org ----

    /** Acts in the space as another of your orgs; gives whether it went through. */
    suspend fun changeAs(space: String, org: String, then: suspend () -> Unit): Boolean =
        act { api ->
            val made = api.changeAs(space, org)
            if (made.capsOut > 0) "Acting as ${made.org.name}. ${made.capsOut} caps stayed behind." else "Acting as ${made.org.name}."
        }.also { if (it) { loadSpace(space); then() } }

    // ---- leaving ----

    /** Leaves the space, or stops overseeing it; gives whether it went through. */
    suspend fun leave(space: String, close: Boolean): Boolean =
        act { api -> leaveSpace(api, space, close) }.also { if (it) refresh() }

    fun endSpace(space: String, detail: SpaceDetail, overseeing: Boolean) {
        val words = if (overseeing) "Stopped overseeing ${detail.name}" else "Left ${detail.name}"
        holds.hold(words, listOf("space:$space")) { EndingLeaveAction(this, space, overseeing)(it) }
    }

    // ---- a new space ----

    var newSpaceOpen by mutableStateOf(false)
        private set
    var newSpaceFromChat by mutableStateOf(false)
        private set
    var makerOrg by mutableStateOf<OrgView?>(null)

    fun openNew(fromChat: Boolean = false) {
        newSpaceOpen = true
        newSpaceFromChat = fromChat
    }

    fun closeNew() {
        newSpaceOpen = false
        newSpaceFromChat = false
    }

    suspend fun loadMakerOrg() {
        val api = api ?: return
        val at = connection
        keep(at) {
            val org = api.org()
            if (active(at)) makerOrg = org
        }
    }

    /**
     * Makes the space from the form, then brings in who's in. [onMade] gets the new space's id
     * as soon as it exists; [done] gets it, or null and the words why not.
     */
    fun create(
        requestKey: String,
        madeId: String?,
        name: String,
        purpose: String,
        org: String?,
        preset: String?,
        draft: String?,
        draftVersion: Int?,
        security: SpaceSecurityModel,
        bringChief: Boolean,
        askFirst: Boolean,
        people: List<String>,
        emails: List<String>,
        onMade: (String) -> Unit,
        done: (String?, String?) -> Unit,
    ) {
        val api = api ?: return done(null, ChiefError.wentWrong().message)
        val at = connection
        scope.launch {
            acting = true
            try {
                val space = madeId ?: run {
                    val made = api.create(name, purpose.ifEmpty { null }, requestKey, preset, draft, draftVersion, org)
                    onMade(made.id)
                    made.note?.let { notice = it }
                    made.id
                }
                whosIn(space, bringChief, askFirst, people, emails, requestKey)
                if (!active(at)) return@launch
                security.closeTalk()
                closeNew()
                refresh()
                done(space, null)
            } catch (e: ChiefError) {
                if (active(at)) done(null, e.message)
            } finally {
                acting = false
            }
        }
    }

    /** Brings the people, the link and Chief into a space just made. */
    suspend fun whosIn(space: String, withChief: Boolean, askFirst: Boolean, people: List<String>, emails: List<String>, key: String) {
        val api = api ?: return
        for (person in people) inviteKnownPerson(api, space, person, key)
        emails.forEachIndexed { index, email -> inviteByEmail(api, space, email, key, index) }
        if (askFirst) api.share(space, true)
        if (!withChief) whosInLeave(api, space)
    }

    /** Has Chief start a space from what was said. */
    suspend fun describe(said: String, name: String?, about: String?, fromChat: Boolean, org: String?) {
        val api = api ?: return
        val at = connection
        acting = true
        try {
            val view = api.drafts.create(listOfNotNull(said, name, about).joinToString("\n"), org)
            if (!active(at)) return
            review = view
            reviewId = view.id
            reviewEditing = null
            reviewProblem = null
            if (!fromChat) closeNew()
        } catch (e: ChiefError) {
            if (active(at)) notice = e.message
        } finally {
            acting = false
        }
    }

    // ---- a space Chief drafted, under review ----

    var reviewId by mutableStateOf<String?>(null)
    var review by mutableStateOf<SpaceDraftView?>(null)
    var reviewEditing by mutableStateOf<Int?>(null)
    var reviewProblem by mutableStateOf<String?>(null)

    /** Opens the draft [id] for review; gives whether it could be read. */
    suspend fun openReviewOf(id: String): Boolean {
        val api = api ?: return false
        val at = connection
        return try {
            val view = api.drafts.read(id)
            if (!active(at)) return false
            review = view
            reviewId = view.id
            reviewEditing = null
            reviewProblem = null
            true
        } catch (e: ChiefError) {
            if (active(at)) notice = e.message
            false
        }
    }

    /**
     * Asks Chief to draft a space from [words]; gives whether a draft came back to review.
     */
    suspend fun watchForReview(words: String): Boolean {
        val api = api ?: return false
        val at = connection
        return try {
            api.drafts.ask(words)
            val view = api.drafts.latest() ?: return false
            if (!active(at)) return false
            review = view
            reviewId = view.id
            reviewEditing = null
            true
        } catch (e: ChiefError) {
            if (active(at)) notice = e.message
            false
        }
    }

    /** Reads the draft again; gives the space it was made into, once it is. */
    suspend fun readReview(): String? {
        val api = api ?: return null
        val id = reviewId ?: return null
        val at = connection
        return try {
            val view = api.drafts.read(id)
            if (active(at) && reviewId == id) review = view
            view.spaceId
        } catch (e: ChiefError) {
            if (active(at)) reviewProblem = e.message
            null
        }
    }

    fun editReview(step: Int?) {
        reviewEditing = step
    }

    suspend fun saveReview(changes: DraftChanges) {
        val api = api ?: return
        val view = review ?: return
        if (changes.empty) {
            reviewEditing = null
            return
        }
        val at = connection
        acting = true
        try {
            val saved = api.drafts.update(view.id, view.version, changes)
            if (!active(at)) return
            review = saved
            reviewEditing = null
            reviewProblem = null
        } catch (e: ChiefError) {
            if (active(at)) reviewProblem = e.message
        } finally {
            acting = false
        }
    }

    /** Saves the form's changes to a draft under review. */
    fun saveDraft(
        id: String,
        name: String,
        purpose: String,
        org: String?,
        preset: String?,
        keepDraft: Boolean,
        agents: List<String>,
        bringChief: Boolean,
        askFirst: Boolean,
        people: List<String>,
        emails: List<String>,
    ) {
        val view = review?.takeIf { it.id == id } ?: return
        val form = SpaceReview.Form(name, purpose, if (keepDraft) null else preset, people, emails, agents, bringChief, askFirst, org)
        scope.launch { saveReview(SpaceReview.changes(view, form)) }
    }

    suspend fun dropReview() {
        val api = api ?: return
        val id = reviewId ?: return
        if (act { drafts -> drafts.drafts.drop(id); "" }) closeReview()
    }

    fun closeReview() {
        reviewId = null
        review = null
        reviewEditing = null
        reviewProblem = null
    }

    /** Makes the reviewed draft into a space; gives its id, or null when nothing was made. */
    suspend fun createFromReview(): String? {
        val api = api ?: return null
        val view = review ?: return null
        val at = connection
        acting = true
        return try {
            val made = api.drafts.createSpace(view.id, view.version)
            if (!active(at)) return null
            if (made.notMade.isNotEmpty()) notice = "Not made: " + made.notMade.joinToString("; ")
            closeReview()
            refresh()
            made.space
        } catch (e: ChiefError) {
            if (active(at)) reviewProblem = e.message
            null
        } finally {
            acting = false
        }
    }

    // ---- the work board and projects ----

    /** Runs a call on the space board. */
    suspend fun <T> board(call: suspend (SpaceBoardApi) -> T): T {
        val api = api ?: throw ChiefError.wentWrong()
        return call(api.board)
    }

    /** The state each board item is being moved to, while its change is under way. */
    var boardMoving by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Runs a change of one board item, marked as moving to [nextState] until it returns. */
    suspend fun mutateBoardItem(space: String, itemId: String, nextState: String, action: suspend SpaceBoardApi.() -> String?): String? {
        pre(space.isNotEmpty() && itemId.isNotEmpty()) { "a space and an item" }
        boardMoving = boardMoving + (itemId to nextState)
        try {
            return board { it.action() }
        } finally {
            boardMoving = boardMoving - itemId
        }
    }

    /** Reads a space's board. */
    suspend fun board(space: String): Result<SpaceBoardPage> = try {
        Result.success(board { it.list(space) })
    } catch (e: ChiefError) {
        Result.failure(e)
    }

    /** Names the projects a space is for, and tells the places that show them to read again. */
    suspend fun saveSpaceProjects(space: String, chosen: List<String>) {
        filing.nameProjects(space, chosen)
        projectEpoch += 1
    }
}
