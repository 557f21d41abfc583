package ai.selrira.chief.shell

import ai.selrira.chief.client.ActiveOrg
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.places.RowOrg
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.client.places.WorkOrgs
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The orgs the person acts within.
 * A person in more than one of their orgs chooses which one they act in.
 * A person in one org never sees a choice—`shown` is false there.
 * Handlers (`openOrgsAndPeople`, `groupByOrg`, ...) are wired onto it
 * after it is built.
 *
 * @param reader reads the person's WorkOrgs.
 */
class OrgChoice(
    private val store: ActiveOrg,
    private val reader: suspend () -> WorkOrgs,
) {
    /** The person's orgs, in order. */
    var orgs: List<WorkOrg> by mutableStateOf(emptyList())
        private set

    /** The chosen org id. */
    var chosen: String? by mutableStateOf(store.current)
        private set

    /**
     * The chosen id comes from the store before orgs load, so with orgs empty the invariant only
     * checks its form.
     */
    init { checkInvariant() }

    /** Whether the choice is shown. */
    val shown: Boolean get() = orgs.size > 1

    /** The narrowed org. */
    val narrowed: WorkOrg? get() = if (shown) orgs.firstOrNull { it.id == chosen } else null

    /** The org id to fetch under, or null for all orgs. */
    val scope: String? get() = narrowed?.id

    /** Scope chip text. */
    val label: String get() = narrowed?.title ?: "All orgs"

    // Handlers wired in after construction; they do nothing until then.
    var openOrgsAndPeople: () -> Unit = {}
    var openNewOrg: () -> Unit = {}
    var groupedByOrg: () -> Boolean? = { null }
    var groupByOrg: (Boolean) -> Unit = {}

    /** Whether a place's row org is kept by the scope. */
    fun keeps(org: RowOrg?): Boolean = scope == null || org == null || org.id == scope

    /** The org a new place is made in. */
    fun madeInDefault(focusedOrg: String?): WorkOrg? {
        // With one org, or none loaded, there is no choice, so orgs.first() below never runs on an
        // empty list.
        if (!shown) return null
        val lastMadeIn = store.lastMadeIn()
        // Falls through focused, narrowed, last made in, personal, then first. With orgs A and
        // personal B, nothing focused or narrowed and no last match, B is picked.
        val default = orgs.firstOrNull { it.id == focusedOrg }
            ?: narrowed
            ?: orgs.firstOrNull { it.id == lastMadeIn }
            ?: orgs.firstOrNull { it.personal }
            ?: orgs.first()
        check(ContractKind.POSTCONDITION, orgs.any { it.id == default.id }) { "one of their orgs" }
        return default
    }

    /** Resets for a changed account. */
    fun rebind() {
        orgs = emptyList()
        chosen = store.current
        checkInvariant()
    }

    /** Reads the person's orgs. */
    suspend fun read() {
        val account = store.account
        // A failed read leaves orgs and chosen as they were.
        val fetched = try { reader() } catch (_: ChiefError) { return }
        if (store.account != account) return  // the account moved while awaiting
        // A choice breaks when orgs are read and the chosen org is
        // gone, or the person now belongs to a single org.
        val current = store.current
        val broken = current != null &&
            (fetched.orgs.size < 2 || fetched.orgs.none { it.id == current })
        // Clearing the store first makes chosen read back null below, so the invariant holds
        // against the new list.
        if (broken) store.choose(null)
        orgs = fetched.orgs
        chosen = store.current
        checkInvariant()
        post(chosen == null || orgs.any { it.id == chosen }) { "the scope is one of theirs" }
    }

    /** Chooses an org, or null for all orgs. */
    fun choose(org: WorkOrg?) {
        pre(org == null || orgs.any { it.id == org.id }) { "one of the person's orgs, or All orgs" }
        // Choosing the current org again writes nothing to the store.
        if (org?.id == chosen) return
        store.choose(org?.id)
        chosen = org?.id
        checkInvariant()
        post(chosen == org?.id) { "the scope chosen" }
    }

    /** Switches the scope to the org with the given id, when the person
     * has more than one org. Loads the orgs once if they haven't loaded. */
    suspend fun narrowTo(orgId: String?) {
        pre(OrgIds.valid(orgId)) { "an org by its id" }
        if (orgs.isEmpty()) read()
        // If the read failed or the id is not among the orgs, nothing changes.
        val org = orgs.firstOrNull { it.id == orgId } ?: return
        if (shown) choose(org)
    }

    /** The org a new item is made in. */
    fun madeIn(rowOrg: String?, focusedOrg: String?): WorkOrg? {
        if (!shown) return null
        return orgs.firstOrNull { it.id == rowOrg } ?: madeInDefault(focusedOrg)
    }

    /** Records the org something was made in. */
    fun made(orgId: String?) {
        // Null or invalid ids are dropped without a record.
        if (orgId != null && OrgIds.valid(orgId)) store.made(orgId)
    }

    /** Clears the org state. */
    fun reset() {
        orgs = emptyList()
        // Only this copy is cleared, and the store keeps its choice, unlike rebind.
        chosen = null
        checkInvariant()
    }

    private fun checkInvariant() {
        invariant(chosen == null || OrgIds.valid(chosen)) { "a scope by its id" }
        // An empty list means orgs are not read yet, so any stored id passes until they arrive.
        invariant(chosen == null || orgs.isEmpty() || orgs.any { it.id == chosen }) {
            "the scope is one of their orgs"
        }
    }
}
