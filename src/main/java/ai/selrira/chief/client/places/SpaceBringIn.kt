package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool

import kotlinx.serialization.json.JsonElement

/**
 * What's on a place's threshold, as read state only:
 *
 * • [invited] — the named invites, deduplicated by id.
 * • [mailed] — the mailed email addresses, deduplicated.
 * • [waitingFor] — what a stranger waits on, nullable.
 * • [known] — the saved contacts, deduplicated by id.
 * • [mayShare] — whether this user may share; absent reads as false.
 * • [link] — the share link, null when the node carries no url.
 *   Its [Link.people] may come with `name`/`kind`/`status`/`waitingAgent`,
 *   and fall back to defaults when those are absent.
 */
data class SpaceBringIn(
    val waiting: Boolean,
    val invited: List<SpaceInvite>,
    val mailed: List<String>,
    val waitingFor: String?,
    val known: List<Contact>,
    val mayShare: Boolean,
    val link: Link?,
    /** the link was turned off; absent reads as false. */
    val linkStopped: Boolean,
    /** a visitor asked to be let in — "ask", or null. */
    val linkOffer: String?,
) {
    /**
     * A Link's people keep only entries with a valid id, and the first of any repeated id wins.
     */
    data class Link(val url: String, val askFirst: Boolean, val people: List<SpaceShareLink.Person>)

    companion object {
        /**
         * Returns null only when state is missing or is neither value. Every other field is
         * optional, and a missing list reads as empty.
         */
        fun of(v: JsonElement?): SpaceBringIn? {
            // Only "empty" and "waiting" are accepted; anything else reads as no answer.
            val state = ChatJson.text(v.get("state"))
                ?.takeIf { it == "empty" || it == "waiting" } ?: return null
            // An invite is dropped when its id fails SpacesApi.isId or it has no email. With
            // repeated ids, the first is kept.
            val invited = v.get("invited").array.orEmpty()
                .mapNotNull { e ->
                    val inviteId = ChatJson.text(e.get("inviteId"))?.takeIf(SpacesApi::isId)
                        ?: return@mapNotNull null
                    val email = ChatJson.text(e.get("email")) ?: return@mapNotNull null
                    // The email stands in for a missing name, so the display name is never null.
                    SpaceInvite(inviteId, email, ChatJson.text(e.get("name")) ?: email)
                }
                .distinctBy { it.id }
            // Every id is checked through [SpacesApi.isId] where the wire enters,
            // so a bad id never reaches a returned model.
            val known = v.get("known").array.orEmpty()
                .mapNotNull { Contact.of(it) }
                .filter { SpacesApi.isId(it.id) }
                .distinctBy { it.id }
            // A duplicate mailed address, invite id or contact id collapses to its first
            // occurrence.
            return SpaceBringIn(
                waiting = state == "waiting",
                invited = invited,
                // Addresses only.
                mailed = v.get("mailed").array.orEmpty()
                    .mapNotNull { ChatJson.text(it.get("email")) }
                    .distinct(),
                waitingFor = ChatJson.text(v.get("waitingFor")),
                known = known,
                // Absent means cannot.
                mayShare = v.get("mayShare").bool == true,
                // Only present when the node carries a link url.
                link = ChatJson.text(v.get("link").get("url"))?.let { url ->
                    Link(
                        url,
                        // Absent reads as false.
                        v.get("link").get("askFirst").bool == true,
                        v.get("link").get("people").array.orEmpty()
                            .mapNotNull { e ->
                                val id = ChatJson.text(e.get("id"))?.takeIf(SpacesApi::isId)
                                    ?: return@mapNotNull null
                                // A person without a valid id is dropped. Otherwise a missing
                                // name, kind or status becomes "Someone", "guest" or "open", while
                                // waitingAgent and namedLike stay null.
                                SpaceShareLink.Person(
                                    id,
                                    ChatJson.text(e.get("name")) ?: "Someone",
                                    ChatJson.text(e.get("kind")) ?: "guest",
                                    ChatJson.text(e.get("status")) ?: "open",
                                    ChatJson.text(e.get("waitingAgent")),
                                    ChatJson.text(e.get("namedLike")),
                                )
                            }
                            .distinctBy { it.id },
                    )
                },
                linkStopped = v.get("linkStopped").bool == true,
                linkOffer = ChatJson.text(v.get("linkOffer"))
                    // any other value reads as nothing pending
                    ?.takeIf { it == "ask" },
            )
        }
    }
}
