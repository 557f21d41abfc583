package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.KeyAnswer
import ai.selrira.chief.client.places.KeyDetail
import ai.selrira.chief.client.places.KeyUse
import ai.selrira.chief.client.places.MadeWith
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.client.places.UsesApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The key detail page's sections, each read on its own and settling to
 * its own failure.
 */
class KeyDetailModel(row: KeyRow, internal val api: ChiefApi) {

    val handle: String = row.handle

    var row by mutableStateOf(row)

    var uses by mutableStateOf<KeySection<List<KeyUse>>>(KeySection.Loading)

    var recent by mutableStateOf<KeySection<List<UseEvent>>>(KeySection.Loading)

    var full by mutableStateOf<KeySection<KeyDetail>>(KeySection.Loading)

    var madeWith by mutableStateOf<KeySection<MadeWith?>?>(null)

    var members by mutableStateOf<KeySection<List<KeyMember>>?>(null)

    var question by mutableStateOf("")
    var answer by mutableStateOf<KeySection<KeyAnswer>?>(null)

    private var loads = 0
    private var memberReads = 0

    init {
        checkInvariant()
    }

    /** Reads the sections in parallel; a failure outside the sections is rethrown. */
    suspend fun load() {
        // Key id and handle are read once, so an update() during the load cannot mix two rows'
        // reads.
        val keyId = row.keyId
        val shown = handle
        // Each load takes a new number. Only the newest load may fail leftover sections, so an
        // older load never overwrites a newer load's Loading.
        val epoch = ++loads
        // Taken outside coroutineScope, so isActive below reflects the caller's job rather than
        // the finished child scope.
        val context = coroutineContext
        try {
            try {
                coroutineScope {
                    val u = async { section { api.keys.uses(keyId) } }
                    val re = async { section { UsesApi(api.tools).page(keyId = keyId, limit = 5) } }
                    val ke = async { section { api.keys.key(shown) } }
                    val mw = row.record?.id?.let { id -> async { section { api.library.madeWith(id) } } }
                    uses = u.await()
                    recent = re.await()
                    full = ke.await()
                    // Without a record id this stays null and is never marked Loading, so unread()
                    // leaves it alone.
                    madeWith = mw?.await()
                }
            } catch (e: Throwable) {
                // A failure the boundary owns leaves no section spinning,
                // unless a newer load has taken over.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive && epoch == loads) unread()
                    } catch (inner: Throwable) {
                        // A contained failure from unread() is dropped, so the original error
                        // still propagates.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            }
        } catch (e: CancellationException) {
            // Cancelled while the caller is still alive: the sections
            // still loading get a failure instead of spinning forever.
            if (context.isActive) {
                try {
                    if (epoch == loads) unread()
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
        checkInvariant()
    }

    /** Sections still loading become a failure. */
    fun unread() {
        val dead = KeySection.Failed<Nothing>(ChiefError.wentWrong())
        if (uses is KeySection.Loading) uses = dead
        if (recent is KeySection.Loading) recent = dead
        if (full is KeySection.Loading) full = dead
    }

    /** One failing member-list read is this section's card — never the page's. */
    suspend fun loadMembers() {
        // Numbered like load(), so a stale read's finally leaves a newer read's Loading alone.
        val epoch = ++memberReads
        members = KeySection.Loading
        try {
            members = section {
                AccountPageApi(api.tools).org().people
                    .map { KeyMember(id = it.id, name = it.name, email = it.email, admin = it.admin) }
            }
        } finally {
            // Cancellation before the read settles: the picker must never
            // spin forever. A newer read's Loading is untouched.
            if (epoch == memberReads && members is KeySection.Loading) {
                members = KeySection.Failed(ChiefError.wentWrong())
            }
        }
        checkInvariant()
    }

    suspend fun ask() {
        // A second ask while one is in flight is ignored.
        if (answer == KeySection.Loading) return
        val q = question.trim()
        // The limit applies after trimming; a blank question is sent as null.
        if (q.length > 2000) {
            answer = KeySection.Failed(
                ChiefError(ChiefError.Code.INVALID_INPUT, "A question is at most 2,000 characters."),
            )
            return
        }
        val from = handle
        answer = KeySection.Loading
        try {
            answer = section { api.keys.ask(from, q.ifEmpty { null }) }
        } finally {
            // Cancellation mid-ask: the section may never wedge on a
            // Loading the flight can no longer settle.
            if (answer is KeySection.Loading) {
                answer = KeySection.Failed(ChiefError.wentWrong())
            }
        }
        checkInvariant()
    }

    /** A new row for the key already on screen. */
    fun update(row: KeyRow) {
        // The handle is fixed at construction; a row for another key needs a new model.
        pre(row.handle == handle) { "the same key" }
        this.row = row
        checkInvariant()
    }

    /** Runs one read on the IO dispatcher; a ChiefError becomes the section's failure. */
    suspend fun <T> section(read: suspend () -> T): KeySection<T> = try {
        // Only ChiefError becomes a Failed section. Any other throwable, cancellation included,
        // reaches the caller.
        val value = withContext(Dispatchers.IO) { read() }
        KeySection.Loaded(value)
    } catch (e: ChiefError) {
        KeySection.Failed(e)
    }

    fun checkInvariant() {
        invariant(row.handle == handle) { "the detail is its own key's" }
        val detail = full.value
        // Either a matching handle or a matching id satisfies the check. With no detail in full,
        // it passes.
        invariant(
            detail == null || detail.key.handle == handle || detail.key.id == row.keyId,
        ) { "the key in full is the one open" }
    }
}
