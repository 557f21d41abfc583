package ai.selrira.chief.places.account

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgDeletion
import ai.selrira.chief.client.places.OrgHoldings
import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.client.places.WorkOrgs
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Your organizations and the one org page that is open, carried by the model.
 * This model owns the loads, the acting flag, the committed open org (a
 * moved-on open drops its late page), and the reload after a change.
 */
class OrgsModel(
    private val api: AccountPageApi,
    private val reader: suspend () -> WorkOrgs,
    private val orgsChanged: suspend () -> Unit,
) {
    var orgs: AccountPart<List<WorkOrg>> by mutableStateOf(AccountPart.Loading)
        private set
    var holdings: Map<String, OrgHoldings> by mutableStateOf(emptyMap())
        private set

    /** org id → people in it; absent = the count never landed. */
    var people: Map<String, Int> by mutableStateOf(emptyMap())
        private set

    /** The org page currently open, by server id; null = the list. */
    var openId: String? by mutableStateOf(null)
        private set
    var page: AccountPart<OrgView> by mutableStateOf(AccountPart.Loading)
        private set

    /** The open page's own server-confirmed deletion screen; null = none. */
    var deletion: OrgDeletion? by mutableStateOf(null)
        private set
    var notice: String? by mutableStateOf(null)
        private set
    var acting: Boolean by mutableStateOf(false)
        private set

    init {
        checkInvariant()
    }

    suspend fun load() {
        // A ChiefError is caught by the outer handler and shown as its message; any other failure
        // rethrows after the inner handler has settled the list.
        val read = try {
            try {
                reader()
            } catch (e: Throwable) {
                // A failure leaving the boundary still ends a list that is loading.
                if (Boundary.fails(e)) {
                    try {
                        // Only a list still loading is overwritten, so a list that already loaded
                        // keeps showing.
                        if (orgs is AccountPart.Loading) {
                            orgs = AccountPart.Failed(ChiefError.wentWrong().message)
                        }
                    } catch (cleanup: Throwable) {
                        // A cleanup failure the boundary contains is dropped so the original error
                        // still propagates.
                        if (!Boundary.contains(cleanup)) throw cleanup
                    }
                }
                throw e
            }
        } catch (e: ChiefError) {
            orgs = AccountPart.Failed(e.message)
            return
        }
        orgs = AccountPart.Ready(read.orgs)
        holdings = try {
            // The single org's id is passed only when there is exactly one org; zero or several
            // pass null. A failure leaves holdings empty rather than failing the list.
            api.holdings(read.orgs.singleOrNull()?.id)
        } catch (e: ChiefError) {
            emptyMap()
        }
        people = coroutineScope {
            read.orgs
                .filterNot(WorkOrg::personal)
                .map { row ->
                    async {
                        try {
                            row.id to api.org(row.id).people.size
                        } catch (e: ChiefError) {
                            null
                        }
                    }
                }
                .awaitAll()
                .filterNotNull()
                .toMap()
        }
        checkInvariant()
    }

    /** Open one org's page by the id you tapped. A moved-on open drops its late page. */
    suspend fun open(id: String) {
        pre(OrgIds.valid(id)) { "an org by its id" }
        // Set before the read so a later open replaces this one and readPage discards this late
        // result.
        openId = id
        page = AccountPart.Loading
        try {
            readPage(id)
            post(openId != id || page !is AccountPart.Loading) { "that org open" }
        } catch (e: Throwable) {
            // A failure leaving the boundary still ends this org's loading page.
            if (Boundary.fails(e)) {
                try {
                    if (openId == id && page is AccountPart.Loading) {
                        page = AccountPart.Failed(ChiefError.wentWrong().message)
                    }
                } catch (cleanup: Throwable) {
                    if (!Boundary.contains(cleanup)) throw cleanup
                }
            }
            throw e
        }
    }

    fun close() {
        openId = null
        checkInvariant()
    }

    private suspend fun readPage(id: String) {
        // A ChiefError becomes a failed page, so the caller's handler only sees other failures.
        val loaded: AccountPart<OrgView> = try {
            AccountPart.Ready(api.org(id))
        } catch (e: ChiefError) {
            AccountPart.Failed(e.message)
        }
        // The deletion screen is fetched only for a non-personal org you admin,
        // and is committed together with the page.
        val view = loaded.value
        val confirmation = if (view != null && view.admin && !view.personal) {
            try {
                api.orgDeletion(id)
            } catch (e: ChiefError) {
                null
            }
        } else {
            null
        }
        // Page and deletion are committed together, and only while this org is still open.
        if (openId == id) {
            page = loaded
            deletion = confirmation
        }
    }

    /**
     * Delete an org by its id. Returns true only when the server deleted it.
     */
    suspend fun delete(id: String): Boolean {
        pre(OrgIds.valid(id)) { "an org by its id" }
        // A second action while one runs is refused without calling the server.
        if (acting) return false
        notice = null
        acting = true
        val deleted = try {
            api.deleteOrg(id)
        } catch (e: ChiefError) {
            notice = e.message
            false
        } finally {
            // Cleared in finally so any failure, not only a ChiefError, releases the flag.
            acting = false
        }
        if (!deleted) {
            // A refused deletion re-reads the open page.
            openId?.let { readPage(it) }
            checkInvariant()
            return false
        }
        notice = "Organization deleted. Its trail is kept."
        // Only the page of the deleted org closes; another open page stays.
        if (openId == id) openId = null
        // Others are told before this model reloads its own list.
        orgsChanged()
        load()
        checkInvariant()
        return true
    }

    /** One call against the api, its result shown as the [notice], then refresh everything. */
    suspend fun act(
        reload: Boolean = false,
        dismissId: String? = null,
        block: suspend (AccountPageApi) -> String?,
    ) {
        if (acting) return
        notice = null
        acting = true
        // True only when the block returned without a ChiefError; the returned text, possibly
        // null, becomes the notice.
        var succeeded = false
        notice = try {
            val result = block(api)
            succeeded = true
            result
        } catch (e: ChiefError) {
            e.message
        } finally {
            acting = false
        }
        // The page for id closes only on success.
        if (succeeded && dismissId != null && openId == dismissId) openId = null
        if (reload) orgsChanged()
        load()
        // Whichever page is still open is re-read after the list.
        openId?.let { readPage(it) }
        checkInvariant()
    }

    /**
     * Make an organization and add the chosen people as members, in order. At
     * most fifty; people who can't be added are named in the notice, not fatal.
     */
    suspend fun create(name: String, mark: OrgMark?, members: List<String>): String? {
        val trimmed = name.trim()
        pre(trimmed.length in 1..80) { "a name" }
        pre(members.size <= 50) { "at most 50 people" }
        if (acting) return null
        notice = null
        acting = true
        var created: String? = null
        try {
            created = api.createOrg(trimmed, mark)
            val skipped = members.mapNotNull { email ->
                try {
                    // Members are added one at a time in order; a failure is recorded and the rest
                    // are still tried.
                    api.setOrgMember(created, email, role = "member")
                    null
                } catch (e: ChiefError) {
                    "$email: ${e.message}"
                }
            }.takeIf { it.isNotEmpty() }
            notice = listOfNotNull(
                "You made $trimmed. You're its admin.",
                skipped?.let { "Not added: ${it.joinToString("; ")}" },
            ).joinToString(" ")
        } catch (e: ChiefError) {
            notice = e.message
        } finally {
            acting = false
        }
        // Runs even when creation failed; the result is then null and the notice holds the error.
        orgsChanged()
        load()
        checkInvariant()
        return created
    }

    private fun checkInvariant() {
        invariant(openId == null || OrgIds.valid(openId!!)) { "an org open by its id" }
        invariant(people.values.all { it >= 0 }) { "people counted" }
    }
}
