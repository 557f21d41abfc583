package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** Calls to the server's same-domain places, made through the owner's client. */
class SameDomainApi(private val owner: OwnerClient) {

    /** The same-domain section, or null when the server has none to show. */
    suspend fun section(): SameDomainSection? = read("/same-domain")?.let(SameDomainSection::of)

    /** One page of the people you can reach. */
    suspend fun everyone(page: Int): SameDomainList? {
        // Pages run from 0 to 999.
        pre(page >= 0 && page < 1_000) { "a page the list has" }
        // Page 0 sends no "page" parameter at all.
        val query = if (page > 0) listOf("page" to page.toString()) else emptyList()
        return read("/same-domain/people", query)?.let(SameDomainList::of)
    }

    /** How one person can be reached, or null when the server doesn't know them. */
    suspend fun person(handle: String): SameDomainTarget? =
        read("/same-domain/people/${segment(handle)}")?.let(SameDomainTarget::of)

    /** Write the first message to a handle from the list. Returns the id of the conversation it
     * opened, or null when the server doesn't know the handle. */
    @Throws(ChiefError::class)
    suspend fun write(handle: String, words: String, key: String): String? {
        pre(words.isNotBlank() && words.length <= 10_000) { "words" }
        // The key is 40 characters counting "app:", so 36 follow the prefix.
        pre(key.startsWith("app:") && key.length == 40) { "the app's key for this send" }
        val answer = try {
            owner.post(
                "/same-domain/people/${segment(handle)}/messages",
                ChiefJson.objectOf("text" to words, "key" to key),
            )
        } catch (error: ChiefError) {
            // Only NOT_FOUND becomes null here; NEEDS_PERSON is rethrown, unlike in read.
            if (error.code == ChiefError.Code.NOT_FOUND) return null
            throw error
        }
        // A successful post without a conversation id throws rather than returning null, because
        // null already means an unknown handle.
        return ChatJson.text(answer["conversation"]["conversationId"])
            ?: throw ChiefError.unreadable("POST /api/v1/same-domain/people")
    }

    /** Your own same-domain standing, or null when the server has none to show. */
    suspend fun standing(): SameDomainStanding? = read("/same-domain/me")?.let(SameDomainStanding::of)

    /** Turn being findable on or off, and return the standing the server now holds. */
    suspend fun setFindable(findable: Boolean): SameDomainStanding {
        val answer = owner.post("/same-domain/me", ChiefJson.objectOf("findable" to findable))
        val standing = SameDomainStanding.of(answer)
            ?: throw ChiefError.unreadable("POST /api/v1/same-domain/me")
        // The server must hold the value that was asked for; a different value fails this check.
        post(standing.findable == findable) { "as they asked" }
        return standing
    }

    /** Asks the server to confirm your address and returns the words it gave back. */
    suspend fun confirmEmail(): String {
        val answer = owner.post("/same-domain/me/confirm", ChiefJson.objectOf())
        return ChatJson.text(answer["words"])
            ?: throw ChiefError.unreadable("POST /api/v1/same-domain/me/confirm")
    }

    /** A GET that turns "not found" and "needs a person" into null. */
    suspend fun read(path: String, query: List<Pair<String, String>> = emptyList()): JsonElement? =
        try {
            owner.get(path, query)
        } catch (error: ChiefError) {
            // Both codes give the same null, so callers cannot tell them apart.
            if (error.code == ChiefError.Code.NOT_FOUND || error.code == ChiefError.Code.NEEDS_PERSON) {
                null
            } else {
                throw error
            }
        }

    /** Checks that a handle is safe to put into a path as a single segment. */
    fun segment(handle: String): String {
        // The handle is checked, not encoded: '/', '.', '%' and spaces never pass, while letters
        // and digits outside ASCII do.
        val plain = handle.isNotEmpty() && handle.length <= 240 && handle.all {
            it.isLetterOrDigit() || it == '-' || it == '_'
        }
        pre(plain) { "a handle the list gave" }
        return handle
    }
}
