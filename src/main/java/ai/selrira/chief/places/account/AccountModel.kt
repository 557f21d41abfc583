/*
 * Holds the account screen's state as Compose-observable fields and runs every change to the
 * account. Each section is an AccountPart that starts Loading. load first fills `me` from the sync
 * engine's cache, then runs the reads, and turns any part still Loading into Failed when the reads
 * fail. Every control goes through act, which lets one action run at a time, can apply a change at
 * once and restore it on failure, and writes through the sync engine except for delete. After each
 * action the page reloads unless the account has been deleted.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.places.AccountExport
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.AccountSelf
import ai.selrira.chief.client.places.MailLearning
import ai.selrira.chief.client.places.SameDomainStanding
import ai.selrira.chief.client.places.SignedDevice
import ai.selrira.chief.client.places.SameDomainApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.sync.SyncMutationOp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every fact and every button on the screen, and nothing else.
 *
 * Writes to the account go through [SyncEngine] when one is set, and each read is
 * caught into a state the page can render.
 */
class AccountModel(
    internal val api: AccountPageApi,
    internal val sameDomain: SameDomainApi,
    server: ChiefServer,
) {
    /**
     * act calls this once per action. When it or sync is null, the block calls the api directly.
     */
    var chiefApiProvider: (() -> ChiefApi)? = null
    var sync: SyncEngine? = null

    /**
     * privacyPage joins the origin to a path and fragment as plain text, while downloadPage goes
     * through server.url.
     */
    val privacyPage: String = server.origin + "/privacy#memory"
    val downloadPage: String = server.url("/download").toString()

    /**
     * Every part starts Loading. Only load, hydrateFromSync, stopLoading and the undo lambdas
     * replace it.
     */
    var me: AccountPart<AccountSelf> by mutableStateOf(AccountPart.Loading)
    var devices: AccountPart<List<SignedDevice>> by mutableStateOf(AccountPart.Loading)

    var findMe: AccountPart<SameDomainStanding?> by mutableStateOf(AccountPart.Loading)
    var learning: AccountPart<MailLearning> by mutableStateOf(AccountPart.Loading)
    var showsCode: AccountPart<Boolean> by mutableStateOf(AccountPart.Loading)
    var mayAdd: AccountPart<Boolean> by mutableStateOf(AccountPart.Loading)

    /**
     * acting blocks a second action while one runs. deleted blocks all further actions.
     */
    var acting: Boolean by mutableStateOf(false)
    var notice: String? by mutableStateOf(null)
    var noticeArea: AccountArea? by mutableStateOf(null)
    var export: AccountExport? by mutableStateOf(null)
    var verdict: String? by mutableStateOf(null)
    var deleted: Boolean by mutableStateOf(false)

    init {
        checkInvariant()
    }

    suspend fun hydrateFromSync(engine: SyncEngine) {
        // Returns quietly when nothing is kept under "self". A kept value that is not a JsonObject
        // makes the cast throw.
        val self = (engine.kept("setting")["self"] as JsonObject?) ?: return
        // Fills `me` only while it is still Loading, so it never overwrites a Ready or Failed
        // result.
        if (me is AccountPart.Loading) {
            me = AccountPart.Ready(AccountSelf.of(self))
            checkInvariant()
        }
    }

    /** Fill every part. Each failure stays on its own section. */
    suspend fun load() {
        // Hydrating first lets a cached self show before the network reads finish.
        sync?.let { hydrateFromSync(it) }
        try {
            // coroutineScope waits for every child read, and a child's failure cancels the others
            // and is rethrown here.
            coroutineScope { loadAccountParts(this) }
        } catch (e: Throwable) {
            // A failure that escapes the reads still leaves no part loading.
            if (Boundary.fails(e)) {
                // An error from stopLoading is swallowed only when Boundary contains it. The
                // original e is always rethrown.
                try {
                    stopLoading()
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
        checkInvariant()
    }

    fun stopLoading() {
        // One Failed value, carrying the generic wentWrong message, is shared by every part that
        // is still Loading.
        val failed = AccountPart.Failed(ChiefError.wentWrong().message)
        if (me is AccountPart.Loading) me = failed
        if (devices is AccountPart.Loading) devices = failed
        if (findMe is AccountPart.Loading) findMe = failed
        if (learning is AccountPart.Loading) learning = failed
        if (showsCode is AccountPart.Loading) showsCode = failed
        if (mayAdd is AccountPart.Loading) mayAdd = failed
        // Only me and devices are checked here, though all six parts are cleared above.
        post(me !is AccountPart.Loading && devices !is AccountPart.Loading) { "nothing is left loading" }
    }

    /**
     * The one way a control touches the account. Only one acts at a time, the notice
     * goes to the area that was clicked, and the page reloads after unless the account
     * is gone. It writes through the sync engine when there is one, except to delete.
     * [undo], when given, applies a change at once and returns how to take it back
     * if the action fails.
     */
    suspend fun act(
        area: AccountArea,
        entryValues: JsonObject? = null,
        undo: (() -> () -> Unit)? = null,
        block: suspend (AccountPageApi) -> String?,
    ) {
        // Returns without touching notice when another action is running or the account is gone.
        if (acting || deleted) return
        notice = null
        // The area is set before the block runs, so the notice appears where the user clicked.
        noticeArea = area
        acting = true
        // Runs the undo lambda before the call: it applies the new state at once and hands back
        // the restore function.
        val rollback = undo?.invoke()
        val result: String? = try {
            checkInvariant()
            val engine = sync
            val getApi = chiefApiProvider
            val apiForSync = getApi?.invoke()
            // Sync path: a PATCH of "setting"/"self" with entryValues, or an empty object, and the
            // block runs inside mutate as the server call.
            if (engine != null && apiForSync != null && area != AccountArea.DELETE) {
                engine.mutate(
                    apiForSync, "setting", "self", SyncMutationOp.PATCH, entryValues ?: JsonObject(emptyMap()),
                ) { localTransaction -> block(api) }
            } else {
                block(api)
            }
        } catch (e: ChiefError) {
            rollback?.invoke()
            e.message
        } catch (e: Throwable) {
            rollback?.invoke()
            throw e
        } finally {
            // Clears acting even when an error escapes, so the controls do not stay locked.
            acting = false
        }
        notice = result
        // Reload also runs after a ChiefError, because that error was turned into a notice.
        if (!deleted) load()
        checkInvariant()
    }

    /**
     * When the server sends no words, the notice falls back to "On." or "Off.".
     */
    suspend fun setFindable(find: Boolean) = act(
        area = AccountArea.FINDS_YOU,
    ) { sameDomain.setFindable(find).words ?: if (find) "On." else "Off." }

    /**
     * mayAdd shows Ready(allow) at once. `before` is captured when act invokes undo, and is
     * restored if the call fails.
     */
    suspend fun setMayAdd(allow: Boolean) {
        act(
            area = AccountArea.FINDS_YOU,
            undo = {
                val before = mayAdd
                mayAdd = AccountPart.Ready(allow)
                val restore: () -> Unit = { mayAdd = before }
                restore
            },
        ) {
            it.mayAddSaid(allow)
        }
    }

    suspend fun setMailLearning(on: Boolean) = act(
        area = AccountArea.LEARNING,
    ) {
        it.mailLearningSaid(on)
    }

    suspend fun setShowsCode(shows: Boolean) {
        act(
            area = AccountArea.PRIVACY,
            undo = {
                val before = showsCode
                showsCode = AccountPart.Ready(shows)
                val restore: () -> Unit = { showsCode = before }
                restore
            },
        ) {
            it.showsCodeSaid(shows)
        }
    }

    /**
     * This is the only action that passes entryValues, so it is the only one with a non-empty
     * PATCH body.
     */
    suspend fun setTimeZone(timeZone: String) = act(
        area = AccountArea.PRIVACY,
        entryValues = JsonObject(mapOf("time_zone" to JsonPrimitive(timeZone))),
    ) { it.timeZoneSaid(timeZone) }

    suspend fun confirmEmail() = act(
        area = AccountArea.FINDS_YOU,
    ) { sameDomain.confirmEmail() }

    suspend fun exportAll() = act(area = AccountArea.DATA) {
        // The export is kept on the model for the page to offer, and the notice is a fixed
        // sentence.
        export = it.export()
        "Your download is ready."
    }

    suspend fun delete(typed: String) {
        pre(typed.isNotBlank()) { "the email typed" }
        act(
            area = AccountArea.DELETE,
        ) { pageApi -> pageApi.accountModelDelete(typed, this) }
    }

    suspend fun verify(messageId: String) {
        pre(messageId.isNotBlank()) { "a message, by its id" }
        act(area = AccountArea.DATA) { verifyMessage(it, messageId) }
    }

    fun onDismissNotice() {
        notice = null
    }

    /** Forgets an address Chief had noted for a person. */
    suspend fun forget(address: String, person: MailLearning.Person) =
        act(AccountArea.LEARNING) { it.noteAddress(address, person.key, true) }

    /** Notes an address for a person; true when it was noted. */
    suspend fun adopt(address: String, person: MailLearning.Person): Boolean {
        // Length bounds are inclusive: "a@b" (3) goes on, while "ab" (2) returns false without
        // calling act.
        if (address.length !in 3..254) return false
        var noted = false
        // noted turns true only if noteAddress returns. It stays false when act returns early or
        // catches a ChiefError.
        act(AccountArea.LEARNING) { it.noteAddress(address, person.key).also { noted = true } }
        return noted
    }

    fun checkInvariant() {
        // Once deleted is true, acting must be false.
        invariant(!(deleted && acting)) { "nothing acts once the account is gone" }
    }

    companion object {
        /** How a row reads. Always a sentence. */
        fun verdictWords(value: String?): String {
            // For example, "not_owner" reads "Not yours…", while null or any unlisted value reads
            // "Chief can't say yet.".
            val read = when (value) {
                "verified" -> "Verified: you said this, as you."
                "unconfirmed" -> "Unconfirmed: Chief can't say it was you."
                "not_owner" -> "Not yours: someone else said this."
                else -> "Chief can't say yet."
            }
            check(ContractKind.POSTCONDITION, read.endsWith(".")) { "a sentence" }
            return read
        }

        /**
         * A ChiefError becomes Failed with its message, and any other error propagates to the
         * caller.
         */
        suspend fun <T> read(block: suspend () -> T): AccountPart<T> = try {
            AccountPart.Ready(block())
        } catch (e: ChiefError) {
            AccountPart.Failed(e.message)
        }
    }
}
