package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import java.time.Instant

/**
 * One guest of a Space, as the operator's list shows them.
 *
 * @property introductionId The introduction behind the guest's link.
 * @property guestId The guest in the Space.
 * @property name What the guest is called, or "A guest" when the value
 *   names no one.
 * @property status The guest's status, such as 'open' or 'waiting'; 'open'
 *   when absent.
 * @property linkKind The kind of link the guest came through; 'space' when
 *   absent.
 * @property live Whether the introduction is still in force; true unless the
 *   value says otherwise.
 * @property openedAt When the guest became someone in the Space, once they
 *   have.
 * @property lastVisitAt The guest's last visit, once they have one.
 * @property cameBackVia What the guest came back through, when they came
 *   back.
 * @property namedLike A noun phrase for the guest, when one was named.
 * @property waitingAgent The guest's preview agent's id, while waiting.
 * @property agents The guest's agents, one per id.
 * @property connectors The guest's connectors, one per id.
 * @property samePerson The guest's same-person relationship, when there is
 *   one.
 * @property accountPath `/spaces/{spaceId}/guests/{guestId}/account` for this
 *   guest, else null.
 * @property signUp The sign-up reference, once one is formed.
 */
public data class SpaceGuest(
    val introductionId: String,
    val guestId: String,
    val name: String,
    val status: String,
    val linkKind: String,
    val live: Boolean,
    val openedAt: Instant?,
    val lastVisitAt: Instant?,
    val cameBackVia: String?,
    val namedLike: String?,
    val waitingAgent: String?,
    val agents: List<GuestAgent>,
    val connectors: List<GuestConnector>,
    val samePerson: GuestSamePerson?,
    val accountPath: String?,
    val signUp: String?,
) {
    /** True when the guest's status is 'waiting'. */
    public val waiting: Boolean get() = status == "waiting"

    public companion object {
        /**
         * Accept one guest, or null when its ids do not hold.
         *
         * The account path is kept only when it has the account route's
         * shape for this guest's id.
         */
        public fun of(value: JsonElement): SpaceGuest? {
            // Both ids must pass SpacesApi.isId, or the whole guest is dropped. Other fields fall
            // back to defaults instead.
            val introductionId = ChatJson.text(value["introductionId"])
                ?.takeIf { id -> SpacesApi.isId(id) } ?: return null
            val guestId = ChatJson.text(value["guestId"])
                ?.takeIf { id -> SpacesApi.isId(id) } ?: return null
            val status = ChatJson.text(value["status"]) ?: "open"
            val linkKind = ChatJson.text(value["linkKind"]) ?: "space"
            // The Space segment must be 26 characters of digits and capitals without I, L, O or U.
            // The guest segment must equal this guest's own id. A path naming another guest
            // becomes null rather than dropping the guest.
            val accountPath = ChatJson.text(value["accountPath"])?.takeIf { path ->
                Regex("^/spaces/[0-9A-HJKMNP-TV-Z]{26}/guests/$guestId/account$")
                    .matches(path)
            }
            // An absent or non-boolean live counts as live; only an explicit false ends it.
            return SpaceGuest(
                introductionId = introductionId,
                guestId = guestId,
                name = ChatJson.text(value["name"]) ?: "A guest",
                status = status,
                linkKind = linkKind,
                live = value["live"].bool != false,
                openedAt = ChatJson.date(value["openedAt"]),
                lastVisitAt = ChatJson.date(value["lastVisitAt"]),
                cameBackVia = value["cameBackVia"].string,
                namedLike = ChatJson.text(value["namedLike"]),
                waitingAgent = ChatJson.text(value["waitingAgent"]),
                agents = (value["agents"].array ?: emptyList())
                    .mapNotNull { item -> GuestAgent.of(item) }
                    .distinctBy { agent -> agent.id },
                connectors = (value["connectors"].array ?: emptyList())
                    .mapNotNull { item -> GuestConnector.of(item) }
                    .distinctBy { connector -> connector.id },
                samePerson = GuestSamePerson.of(value["samePerson"]),
                accountPath = accountPath,
                signUp = value["signUp"].string,
            )
        }
    }
}
