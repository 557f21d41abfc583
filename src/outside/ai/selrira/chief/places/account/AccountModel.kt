package ai.selrira.chief.places.account

// Left out of the build: AccountModel's parts as the first commit wrote them inline (with the file's imports):
// its untyped part states, load, setMayAdd, setMailLearning, setShowsCode, setTimeZone, delete, verify and the
// untyped read. The build keeps their decompiled twins (typed AccountPart<T>, loadAccountParts, mayAddSaid,
// mailLearningSaid, showsCodeSaid, timeZoneSaid, accountModelDelete, verifyMessage), which make the same calls;
// these bodies are repeats of them.

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.places.AccountExport
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.AccountSelf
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

/*
    var me: AccountPart by mutableStateOf(AccountPart.Loading)
    var devices: AccountPart by mutableStateOf(AccountPart.Loading)

    var findMe: AccountPart by mutableStateOf(AccountPart.Loading)
    var learning: AccountPart by mutableStateOf(AccountPart.Loading)
    var showsCode: AccountPart by mutableStateOf(AccountPart.Loading)
    var mayAdd: AccountPart by mutableStateOf(AccountPart.Loading)

    /** Fill every part. Each failure stays on its own section. */
    suspend fun load() {
        sync?.let { hydrateFromSync(it) }
        try {
            coroutineScope {
                launch { me = read { AccountSelf.of(api.me()) } }
                launch { devices = read { api.devices().size } }
                launch { findMe = read { sameDomain.getFindable() } }
                launch { learning = read { api.getMemoryPointer() } }
                launch { showsCode = read { api.pastePreference().showsCode } }
                launch { mayAdd = read { sameDomain.getMayAutoAddRecipients() } }
                // Makes the scope return Unit rather than the last Job.
                Unit
            }
        } catch (e: Throwable) {
            // A failure that escapes the reads still leaves no part loading.
            if (Boundary.fails(e)) {
                try {
                    stopLoading()
                } catch (inner: Throwable) {
                    // A failure while marking parts failed is dropped only when Boundary contains
                    // it. The original error is always rethrown.
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
        checkInvariant()
    }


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
            it.setMayAutoAddRecipients(allow)
            if (allow) "People you send to stay in Chief." else "Only people you ask for in Chief."
        }
    }

    suspend fun setMailLearning(on: Boolean) = act(
        area = AccountArea.LEARNING,
    ) {
        it.setMailLearning(on)
        if (on) "Chief can remember from your mail over time." else "Keeps the mail, stops learning other people's writing."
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
            it.setShowsCode(shows)
            if (shows) "Showing code again." else "Plain text. Safer in mail apps."
        }
    }

    suspend fun setTimeZone(timeZone: String) = act(
        area = AccountArea.PRIVACY,
        entryValues = JsonObject(mapOf("time_zone" to JsonPrimitive(timeZone))),
    ) { it.setTimeZone(timeZone); "Noon is now your noon." }

    suspend fun delete(typed: String) {
        pre(typed.isNotBlank()) { "the email typed" }
        act(
            area = AccountArea.DELETE,
        ) { pageApi ->
            val gone = pageApi.deleteAccount(typed) ?: "Your account was deleted."
            // Set inside the action so it is true only if deleteAccount returned without throwing.
            deleted = true
            gone
        }
    }

    suspend fun verify(messageId: String) {
        pre(messageId.isNotBlank()) { "a message, by its id" }
        act(area = AccountArea.DATA) {
            verdict = verdictWords(api.verification(messageId).verdict)
            // No notice here. The result shows through verdict instead.
            null
        }
    }

        /**
         * Only a ChiefError becomes Failed. Other throwables cancel the sibling reads in load's
         * scope and reach its catch.
         */
        suspend fun <T> read(block: suspend () -> T): AccountPart = try {
            AccountPart.Ready(block())
        } catch (e: ChiefError) {
            AccountPart.Failed(e.message)
        }
    }
*/
