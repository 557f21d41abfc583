package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The whole space (`chief_space_show`). Its members, its caps, the
 * proposals, the offers, your invites, its tags and what you may do: the parts
 * read into their own records, not returned as raw `JsonElement`.
 */
data class SpaceDetail(
    val id: String,
    val name: String,
    val about: String?,
    val runBy: String?,
    /** Your role here (`"admin"` manages it), or `null`. */
    val role: String?,
    /** Whether you oversee it. */
    val oversees: Boolean,
    /** Whether it is in your space box. */
    val inSpace: Boolean,
    val members: List<SpaceMember>,
    val caps: List<SpaceCap>,
    val proposals: List<SpaceProposal>,
    val offers: List<SpaceOffer>,
    val invites: List<SpaceInvite>,
    val conversationId: String?,
    val conversationCapId: String?,
    val memoryCapId: String?,
    val tags: List<String>,
    /** The tags you set on it. */
    val yourTags: List<String>,
    /** Whether you may set the space's tags. */
    val maySetSpaceTags: Boolean,
    val builtOn: List<SpaceBuiltCap>,
    val drafts: List<SpaceDraft>,
    val shelf: SpaceShelf?,
    /** Whether you may rename it. */
    val mayRename: Boolean,
) {
    /** Whether you manage it: an admin here, or one who oversees it. */
    val manages: Boolean get() = role == "admin" || oversees

    init {
        pre(id.isNotEmpty() && name.isNotEmpty()) { "a space has an id and a name" }
        // Duplicate ids fail here. of() drops them first, so this only trips for records built
        // directly.
        pre(members.map { it.id }.toSet().size == members.size) { "each member once" }
        pre(caps.map { it.id }.toSet().size == caps.size) { "each cap once" }
    }

    companion object {
        /**
         * Throws ChiefError.unreadable only when the space has no id or name. Every other part is
         * optional: lists are empty and the permission flags false when absent.
         */
        fun of(answer: JsonElement): SpaceDetail {
            val space = answer["space"]
            val id = ChatJson.text(space["id"]) ?: throw ChiefError.unreadable("chief_space_show")
            val name = ChatJson.text(space["name"]) ?: throw ChiefError.unreadable("chief_space_show")
            val you = space["you"]
            // keep only the first entry of each id
            val members = buildList {
                val seen = mutableSetOf<String>()
                for (each in answer["members"].array ?: emptyList()) {
                    // An entry SpaceMember.of cannot read is skipped rather than failing the whole
                    // space.
                    val person = SpaceMember.of(each) ?: continue
                    // seen.add is false for an id already kept, so later repeats are dropped and
                    // the one-entry-per-id checks in init hold.
                    if (seen.add(person.id)) add(person)
                }
            }
            val caps = buildList {
                val seen = mutableSetOf<String>()
                for (each in answer["caps"].array ?: emptyList()) {
                    val cap = SpaceCap.of(each) ?: continue
                    if (seen.add(cap.id)) add(cap)
                }
            }
            return SpaceDetail(
                id = id,
                name = name,
                about = ChatJson.text(space["about"]),
                runBy = ChatJson.text(space["runBy"]),
                role = ChatJson.text(you["role"]),
                oversees = you["oversees"].bool ?: false,
                inSpace = you["inSpace"].bool ?: (you["inBox"].bool ?: true),
                members = members,
                caps = caps,
                proposals = (answer["proposals"].array ?: emptyList()).mapNotNull { SpaceProposal.of(it) },
                offers = (answer["offers"].array ?: emptyList()).mapNotNull { SpaceOffer.of(it) },
                invites = (answer["invites"].array ?: emptyList()).mapNotNull { SpaceInvite.of(it) },
                conversationId = ChatJson.text(answer["conversationId"]),
                conversationCapId = ChatJson.text(answer["conversationCapId"]),
                memoryCapId = ChatJson.text(answer["memoryCapId"]),
                tags = (space["tags"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                yourTags = (space["yourTags"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                maySetSpaceTags = space["maySetSpaceTags"].bool ?: false,
                builtOn = (answer["builtOn"].array ?: emptyList()).mapNotNull { SpaceBuiltCap.of(it) },
                drafts = (answer["drafts"].array ?: emptyList()).mapNotNull { SpaceDraft.of(it) },
                shelf = SpaceShelf.of(space["shelf"]),
                mayRename = space["mayRename"].bool ?: false,
            )
        }
    }
}
