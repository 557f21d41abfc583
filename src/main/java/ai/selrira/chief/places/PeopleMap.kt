package ai.selrira.chief.places

import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.PicturePlace
import ai.selrira.chief.client.PictureStore
import ai.selrira.chief.client.PicturesApi
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine

import androidx.compose.runtime.mutableStateMapOf

/**
 * The newest picture known for each person the app has met, by their Core user id (a UUID,
 * lowercased). It learns from the synced "person" rows, from rows that carry an owner's picture
 * (a space's collaboration owners) and from the person's own photo, so a face drawn anywhere —
 * a message, a reply, a cap, an activity row — shows the same picture. [LocalPeople] hands it to
 * the screens while someone is signed in; [clear] forgets everyone when the account goes.
 */
class PeopleMap(private val pictures: PictureStore) {
    /** Known people; a null value means the person is known to have no picture. */
    private val known = mutableStateMapOf<String, Picture?>()

    /** Whether [id] is someone this map has learned about (with or without a picture). */
    fun knows(id: String?): Boolean = id != null && isPerson(id) && id.lowercase() in known

    /** The picture known for [id]; null when there is none or the person is unknown. */
    fun picture(id: String?): Picture? = id?.takeIf { isPerson(it) }?.let { known[it.lowercase()] }

    /** Learns [picture] for [id]; a picture it replaces leaves the picture store. */
    fun update(id: String, picture: Picture?) {
        pre(isPerson(id)) { "a person is named by their user id" }
        val key = id.lowercase()
        val before = known[key]
        if (before != null && before.key != picture?.key) pictures.evict(before.key)
        known[key] = picture
    }

    /**
     * Learns the pictures of the people the sync store keeps: each "person" row names its user
     * (`userId`, `id`, or the row's key) and may carry a `picture`. Rows that name no person are
     * skipped; a row without a picture records that the person has none.
     */
    suspend fun hydrateFromSync(engine: SyncEngine) {
        val kept = engine.kept("person")
        for ((key, row) in kept) {
            if (key.startsWith("__")) continue
            val id = (row["userId"].string ?: row["id"].string ?: key).takeIf { isPerson(it) } ?: continue
            update(id, Picture.of(row["picture"]))
        }
    }

    /**
     * Learns the pictures the [owners] of a place's work carry. No read names the pictures of a
     * whole [place], so the owners' own rows are the source; [api] is kept for when one does.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun refresh(api: PicturesApi, place: PicturePlace, owners: List<CollaborationParticipant>) {
        for (owner in owners) {
            val picture = owner.ownerPicture ?: continue
            if (isPerson(owner.ownerId)) update(owner.ownerId, picture)
        }
    }

    /** Forgets everyone: the account is gone. */
    fun clear() {
        known.clear()
    }

    companion object {
        /** Whether [id] can name a person here: a Core user id, which is a UUID. */
        fun isPerson(id: String): Boolean = ChatApi.isUuid(id)
    }
}
