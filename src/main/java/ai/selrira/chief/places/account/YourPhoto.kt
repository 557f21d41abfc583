package ai.selrira.chief.places.account

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.PictureState
import ai.selrira.chief.client.PictureStore
import ai.selrira.chief.client.PicturesApi
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.FacePerson

import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The person's own face in the app — observable state plus the behaviour of
 * choosing a photo, cropping, upload, removal, and the Google import.
 *
 * The one platform reference is the decoded crop Bitmap, handed in and
 * recycled where it ends.
 */
class YourPhoto(private val store: PictureStore?) {

    /** The wire to the server's pictures; null while signed out. */
    private var api: PicturesApi? = null
    /** The people the person's own picture is mirrored into. */
    private var people: PeopleMap? = null
    /** The person's own id, read live whenever the picture changes. */
    private var coreId: () -> String? = { null }
    /** The server's picture of the person. Null until asked. */
    var picture by mutableStateOf<Picture?>(null)
    /** What the server says about the picture, as of the last answer. */
    var state by mutableStateOf<PictureState?>(null)
    /** The choice itself — Google or a photo. */
    var sheet by mutableStateOf(false)
    /** An answer in plain words — a refused upload, a failed removal, a failed import,
     *  a photo nothing could be done with. */
    var problem by mutableStateOf<String?>(null)
    /** The photo being cropped, recycled when it is put down or replaced. */
    var cropping by mutableStateOf<Bitmap?>(null)
    /** "Remove your photo?" is being asked. */
    var confirmingRemove by mutableStateOf(false)
    /** A touch in flight — upload or removal. */
    var working by mutableStateOf(false)

    /** The URL that starts the Google import. The screen opens it once, then clears it
     *  through googleOpened, because a second read must not open the provider again. */
    var googleStart by mutableStateOf<String?>(null)

    /** Whether the nudge card was let go this sitting. */
    var cardDismissed by mutableStateOf(false)

    /** Every asynchronous touch carries this ticket, so one signed in elsewhere cannot write
        into the account that is now in its place. */
    private var generation = 0L
    /** The ticket the crop in hand carries, so a crop taken for an earlier account is never sent. */
    private var cropTicket = -1L
    /** The current ticket, for work that starts outside and reports back here. */
    val ticket: Long get() = generation

    /** Whether the server offers the Google import. */
    val googleAvailable: Boolean get() = state?.googleAvailable == true

    /** Something to remove — the photo itself, or server state to put right. */
    val removable: Boolean get() = picture != null || state?.set == true

    init { checkInvariant() }

    fun checkInvariant() {
        // At most one of the three steps may be open at once.
        invariant(listOf(sheet, cropping != null, confirmingRemove).count { it } <= 1) {
            "one step of choosing a photo at a time"
        }
        // Nothing open lingers while signed out.
        invariant(api != null || (!sheet && cropping == null && !confirmingRemove && !working)) {
            "nothing is open signed out"
        }
    }

    /** The person's face, with their own picture, as seen. */
    fun face(name: String, detail: String?) = FacePerson(name, picture, true, detail)

    /** Signs in: a new ticket, the wire, the people and the person's own id. */
    fun connect(api: PicturesApi, people: PeopleMap, coreId: () -> String?) {
        generation++
        this.api = api; this.people = people; this.coreId = coreId
        checkInvariant()
    }

    /** Leaving closes everything, and sign-out starts from nothing. */
    fun reset() {
        // Bumping the ticket turns every touch still in flight, and every crop in hand, into a
        // no-op when it reports back.
        generation++
        api = null; people = null; coreId = { null }
        picture = null; state = null
        sheet = false
        problem = null
        cropping?.recycle(); cropping = null
        confirmingRemove = false; working = false; googleStart = null; cardDismissed = false
        post(picture == null && state == null) { "nothing of the account stays" }
        checkInvariant()
    }

    /** The server's own answer. A refresh that fails changes nothing. */
    suspend fun refresh() {
        val api = api ?: return
        // Capture the ticket before suspending. Any answer that arrives after reset or connect has
        // moved it is dropped unseen.
        val generation = generation
        val current = try {
            api.own()
        } catch (_: ChiefError) {
            return
        }
        if (generation != this.generation) return
        state = current.state
        show(current.picture)
        checkInvariant()
    }

    // --- choosing ---

    fun open() {
        if (api == null) return
        problem = null
        cropping?.recycle(); cropping = null; confirmingRemove = false
        sheet = true
        checkInvariant()
    }

    fun close() { sheet = false; problem = null; checkInvariant() }

    /** The picker returned. A pick always leaves the sheet — cropping is a fresh task,
        and the sheet over it would hide whether the pick registered. */
    fun leaveSheet() { sheet = false; checkInvariant() }

    // --- the crop ---

    /** A fit is in hand. Nothing is sent yet: the person sees exactly what will be. */
    fun crop(bitmap: Bitmap, ticket: Long) {
        pre(bitmap.width > 0 && bitmap.height > 0) { "a photo with pixels" }
        // A crop that arrives stale is recycled here, since nothing else will put it down.
        if (api == null || ticket != generation) { bitmap.recycle(); return }
        sheet = false; confirmingRemove = false
        // Replacing a crop recycles the one it replaces.
        cropping?.recycle(); cropping = bitmap; cropTicket = ticket
        checkInvariant()
    }

    /** A photo could go no further. Without this the sheet closing and silence would be
        indistinguishable from a button that did nothing. */
    fun refused(words: String, ticket: Long = generation) {
        pre(words.isNotBlank()) { "a problem in words" }
        if (api == null || ticket != generation) return
        cropping?.recycle(); cropping = null; confirmingRemove = false
        // The sheet reopens with the words so the person can choose again. Crop and confirmation
        // close first to keep one step at a time.
        problem = words; sheet = true
        checkInvariant()
    }

    /** Putting the photo down loses nothing but the time spent choosing it. */
    fun cancelCrop() { cropping?.recycle(); cropping = null; checkInvariant() }

    /** Bytes out, server's word in. */
    suspend fun save(jpeg: ByteArray) {
        // 10_485_760 bytes is 10 × 1024 × 1024, so 10 MiB.
        pre(jpeg.isNotEmpty() && jpeg.size <= 10_485_760) { "a photo the server takes" }
        val api = api ?: return
        val ticket = cropTicket
        val generation = generation
        // The crop must carry the current ticket: one taken before a sign-out or sign-in is never
        // sent. Before any crop, cropTicket is -1, which no ticket equals, because connect brings
        // generation to at least 1.
        if (ticket != generation) return
        // The JPEG is already encoded, so the bitmap is no longer needed. A failure reopens the
        // sheet rather than the crop.
        cropping?.recycle(); cropping = null
        working = true
        try {
            val updated = api.upload(jpeg)
            // A return here still runs the finally block, which leaves working alone for a newer
            // account, since reset already cleared it.
            if (generation != this.generation) return
            // An upload ends nudging.
            state = (state ?: PictureState(true, "upload", false, false))
                .copy(set = true, owner = "upload", nudging = false)
            show(updated)
            problem = null
        } catch (error: ChiefError) {
            if (generation == this.generation) refused(error.message)
        } finally {
            // Only this account's own work clears working. After reset, the flag belongs to
            // whatever runs under the new ticket.
            if (generation == this.generation) working = false
            checkInvariant()
        }
    }

    // --- removing ---

    fun askRemove() { if (api == null) return; sheet = false; confirmingRemove = true; checkInvariant() }
    fun keep() { confirmingRemove = false; checkInvariant() }

    suspend fun remove() {
        val api = api ?: return
        val generation = generation
        // The question closes before the wait, so it is not still showing while the removal runs.
        confirmingRemove = false
        working = true
        try {
            api.remove()
            if (generation != this.generation) return
            // With no state known, the state stays null. Only the picture is cleared.
            state = state?.copy(set = false, owner = null)
            show(null)
        } catch (error: ChiefError) {
            if (generation == this.generation) refused(error.message)
        } finally {
            if (generation == this.generation) working = false
            checkInvariant()
        }
    }

    // --- the provider path ---

    suspend fun startGoogle() {
        val api = api ?: return
        val generation = generation
        sheet = false
        try {
            val start = api.googleStart()
            if (generation == this.generation) googleStart = start
        } catch (error: ChiefError) {
            if (generation == this.generation) refused(error.message)
        } finally { checkInvariant() }
    }

    fun googleOpened() { googleStart = null; post(googleStart == null) { "the start URL opens once" } }

    /** The browser came back. Ask again rather than believe the callback: the server's
        answer is the only place an import that landed is known. */
    suspend fun googleReturned(outcome: String?) {
        if (api == null) return
        // A failure is shown, yet the server is still asked, since only its answer says what
        // landed.
        if (outcome == "failed") {
            refused("Your Google photo couldn't be used. Try again, or choose a photo.")
        }
        refresh()
    }

    // --- the server's picture is the person's own ---

    /** Shows the server's picture and updates the person it belongs to.
     *
     *  Only a person's id is a route; anything else is not the user, and no person is
     *  updated for it. */
    fun show(picture: Picture?) {
        // A new picture retires the old one from the store.
        val previous = this.picture
        // The old picture is evicted only when its key changes. Showing the same key again keeps
        // it cached, and showing null evicts it.
        if (previous != null && previous.key != picture?.key) store?.evict(previous.key)
        this.picture = picture
        // The id is read at each show. A null id, or one that is not a person, updates no one.
        coreId()?.let { id -> if (PeopleMap.isPerson(id)) people?.update(id, picture) }
        post(this.picture == picture) { "the person's own picture is the server's" }
    }
}
