package ai.selrira.chief.client

import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.content.SharedPreferences

/**
 * Holds the org scope chosen inside each account. It is kept in prefs when they are given, and
 * otherwise in the maps below for the life of this object.
 */
class ActiveOrg(
    // Where the chosen scope is kept; without it the scope lives in memory only.
    private val prefs: SharedPreferences?,
) : OrgSource {
    // The account the scope is for, and the org id chosen inside it; a chosen
    // scope is held only while its account is bound.
    @Volatile
    var account: String? = null
        private set

    @Volatile
    private var org: String? = null

    /** The chosen org id, null for "All orgs". */
    val current: String?
        get() = org

    private val kept = mutableMapOf<String, String>()
    private val madeIn = mutableMapOf<String, String>()

    /** The id of the org last made in for the bound account, or null. */
    @Synchronized
    fun lastMadeIn(): String? {
        val account = account ?: return null
        val stored = if (prefs != null) prefs.getString(madeInKey(account), null) else madeIn[account]
        return stored?.takeIf { OrgIds.valid(it) }
    }

    /** Live read of the current scope, null for "All orgs". */
    override fun scopedOrg(): String? = org

    /** Bind to the account in force and restore the scope chosen inside it. */
    @Synchronized
    fun bind(
        origin: String,
        person: String,
    ) {
        pre(origin.isNotEmpty() && person.isNotEmpty()) { "an account is a server and a person" }
        // A trailing slash on the server is trimmed, so the same server with or without one
        // restores the same scope.
        val key = "${origin.trimEnd('/')}|$person"
        account = key
        val stored = if (prefs != null) prefs.getString(prefKey(key), null) else kept[key]
        // A stored value that is not a valid id restores as "All orgs" rather than breaking the
        // invariant.
        org = stored?.takeIf { OrgIds.valid(it) }
        checkInvariant()
        post(account == key) { "bound to the account" }
    }

    /** The account is gone, so the scope matters nowhere. */
    @Synchronized
    fun unbind() {
        // Only the live scope is cleared; the stored choice stays, so binding the same account
        // again restores it.
        account = null
        org = null
        checkInvariant()
    }

    /** Keep [org] as the one last made in for the bound account; a no-op while unbound. */
    @Synchronized
    fun made(org: String) {
        pre(OrgIds.valid(org)) { "an org by its id" }
        val account = account ?: return
        // SharedPreferences.apply updates the in-memory map at once, so the read-back in the
        // postcondition sees it before the disk write ends.
        if (prefs != null) prefs.edit().putString(madeInKey(account), org).apply() else madeIn[account] = org
        post(lastMadeIn() == org) { "the org kept as the last made in" }
    }

    /**
     * Choose the org and pin scoped readers to it, or clear to
     * "All orgs" at null. A no-op while unbound, since no account can have it.
     */
    @Synchronized
    fun choose(org: String?) {
        pre(org == null || OrgIds.valid(org)) { "an org id, or none for All orgs" }
        // Returning before assigning keeps the rule that a scope exists only with a bound account.
        val account = account ?: return
        this.org = org
        if (prefs != null) {
            prefs
                .edit()
                .apply {
                    // "All orgs" is stored as an absent key, which restores as null.
                    if (org == null) remove(prefKey(account)) else putString(prefKey(account), org)
                }.apply()
        } else if (org == null) {
            kept.remove(account)
        } else {
            kept[account] = org
        }
        checkInvariant()
        post(this.org == org) { "the scope chosen" }
    }

    /**
     * Called from inside the synchronized methods, so account and org are read as one state there.
     */
    fun checkInvariant() {
        // A scope is chosen only for an account, and it is always a valid id.
        invariant(org == null || account != null) { "a scope is chosen only for an account" }
        invariant(org == null || OrgIds.valid(org!!)) { "the scope is a valid id" }
    }

    /**
     * Keys carry the account, so one account's choice never restores under another.
     */
    companion object {
        fun prefKey(account: String) = "chief.orgScope.$account"

        fun madeInKey(account: String) = "chief.lastMadeIn.$account"
    }
}
