package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A space as the list shows it: who it is, who keeps it going, who is in it.
 *
 *  [runs] is null when the row does not carry it. [caps] is only a count. [org]
 *  is the space's tenancy, null when the row has none that could be read.
 */
data class SpaceSummary(
    val id: String,
    val name: String,
    val about: String?,
    val runBy: String?,
    val members: List<String>,
    val caps: Int,
    val runs: Boolean?,
    val role: String?,
    val origin: String?,
    val people: Int?,
    val collaborationId: String?,
    val org: RowOrg?,
) {
    init {
        pre(id.isNotEmpty() && name.isNotEmpty()) { "a space has an id and a name" }
        pre(caps >= 0) { "a count of caps" }
    }

    companion object {
        /** One space from a row that may lack most of its fields; null when the id
         *  or the name is missing. A non-negative capCount stands; otherwise the
         *  caps array is counted.
         */
        fun of(value: JsonElement): SpaceSummary? {
            // A spaceId that is present wins outright: when it fails isId, the row is dropped
            // without falling back to id.
            val id = (ChatJson.text(value.get("spaceId")) ?: ChatJson.text(value.get("id")))
                ?.takeIf { SpacesApi.isId(it) }
                ?: return null
            val name = ChatJson.text(value.get("name")) ?: return null
            // A negative capCount is ignored rather than clamped, so capCount -1 with a caps array
            // of 3 gives 3; with neither, caps is 0.
            val caps = (ChatJson.int(value.get("capCount"))?.takeIf { it >= 0 }
                ?: value.get("caps").array?.size ?: 0)
            // Members may be plain strings or objects with a name, and any other entry is dropped.
            // A people value below 1 reads as null, and a conversationId is kept, lowercased, only
            // when it is a UUID.
            return SpaceSummary(
                id = id,
                name = name,
                about = ChatJson.text(value.get("about")),
                runBy = ChatJson.text(value.get("runBy")),
                members = value.get("members").array?.mapNotNull { m ->
                    ChatJson.text(m)
                        ?: ChatJson.text(m.get("name"))
                }.orEmpty(),
                caps = caps,
                runs = value.get("runs").bool,
                role = ChatJson.text(value.get("role")),
                origin = ChatJson.text(value.get("origin")),
                people = ChatJson.int(value.get("people"))?.takeIf { it >= 1 },
                collaborationId = ChatJson.text(value.get("conversationId"))
                    ?.takeIf { ChatApi.isUuid(it) }?.lowercase(),
                org = RowOrg.of(value.get("org")),
            )
        }
    }
}
