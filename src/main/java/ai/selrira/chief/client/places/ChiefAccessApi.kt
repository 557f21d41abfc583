package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/// Who has access to what. Every read is bounded, and access and rules are
/// kept unique by id.
class ChiefAccessApi internal constructor(@JvmField val tools: ToolClient) {

    /// Where access is set right now. Waiting holds only pending access.
    suspend fun view(): AccessView {
        // Any of the five arrays missing fails the whole view rather than returning a partial one.
        val element = tools.call("chief_access_view")
        val people = element["people"].array ?: throw ChiefError.unreadable("chief_access_view")
        val spaces = element["spaces"].array ?: throw ChiefError.unreadable("chief_access_view")
        val waiting = element["waiting"].array ?: throw ChiefError.unreadable("chief_access_view")
        val caps = element["advanced"]["caps"].array ?: throw ChiefError.unreadable("chief_access_view")
        val grants = element["advanced"]["grants"].array ?: throw ChiefError.unreadable("chief_access_view")

        // One id set spans waiting and advanced, and waiting is filled first, so a grant listed in
        // both appears only in waiting.
        val seen = LinkedHashSet<String>()
        // Each list is cut at its bound before parsing, and unreadable entries are dropped, so a
        // list can come back shorter than its bound.
        val view = AccessView(
            people = people.take(TakeBound).mapNotNull(AccessPerson::of),
            spaces = spaces.take(TakeBound).mapNotNull(AccessSpace::of),
            waiting = waiting.take(TakeBound).mapNotNull(ChiefGrant::of).filter { seen.add(it.id) },
            caps = caps.take(TakeCapBound).mapNotNull(AccessCap::of),
            grants = grants.take(TakeBound).mapNotNull(ChiefGrant::of).filter { seen.add(it.id) },
        )
        post(view.waiting.all(ChiefGrant::pending)) { "only what waits is waiting" }
        return view
    }

    /// Set an agent's level. `forever` means "until off".
    suspend fun setLevel(personId: String, level: AccessLevel, forever: Boolean = false) {
        pre(personId.isNotBlank()) { "someone named" }
        // Only a lasting level carries "lasts"; a plain set sends no duration field.
        val args = if (forever) {
            ChiefJson.objectOf("personId" to personId, "level" to level.wire, "lasts" to "until_off")
        } else {
            ChiefJson.objectOf("personId" to personId, "level" to level.wire)
        }
        tools.call("chief_trust_set", args)
    }

    /// Set one capability of a person on or off.
    suspend fun setCap(personId: String, cap: String, on: Boolean) {
        pre(personId.isNotBlank() && cap in PersonTreatment.REACHES) { "someone named, and a known cap" }
        tools.call("chief_person_cap_set", ChiefJson.objectOf("personId" to personId, "cap" to cap, "on" to on))
    }

    /// Ask the same of a person, optionally in one named space.
    suspend fun askSame(personId: String, askedSpace: String? = null): AccessAskSame {
        pre(personId.isNotBlank() && personId.length <= 64) { "someone named" }
        pre(askedSpace == null || askedSpace.isNotBlank() && askedSpace.length <= 200) { "a space, when one is named" }
        // With no space named, spaceId is passed as null.
        val args = ChiefJson.objectOf("personId" to personId, "spaceId" to askedSpace)
        return AccessAskSame.of(tools.call("chief_access_ask_same", args)) ?: throw ChiefError.unreadable("chief_access_ask_same")
    }

    /// The level on the screen across every shared space. `level` is one of
    /// `AllSpacesPlan.LEVELS`; `preview` names what would change without
    /// writing anything.
    suspend fun applyToAll(allSpacesWith: String, agent: String, level: String, preview: Boolean): AllSpacesPlan {
        pre(allSpacesWith.isNotBlank() && allSpacesWith.length <= 254 && agent.isNotBlank() && agent.length <= 110) { "someone named, and an agent" }
        pre(level in AllSpacesPlan.LEVELS) { "Here or Memory" }
        // A false preview is passed as null, so only a real preview is sent as true.
        val args = ChiefJson.objectOf("allSpacesWith" to allSpacesWith, "agent" to agent, "level" to level, "preview" to preview.takeIf { it })
        val result = AllSpacesPlan.of(tools.call("chief_space_agent_set", args)) ?: throw ChiefError.unreadable("chief_space_agent_set")
        // A preview that applied, or a write that did not, counts as an unreadable reply rather
        // than a result.
        if (result.applied == preview) throw ChiefError.unreadable("chief_space_agent_set")
        post(result.level == level && result.applied != preview) { "the level asked, applied exactly when asked" }
        return result
    }

    /// Turn access to one space on or off.
    suspend fun setSpace(spaceId: String, on: Boolean) {
        pre(spaceId.isNotBlank()) { "a space named" }
        tools.call("chief_access_space_set", ChiefJson.objectOf("spaceId" to spaceId, "on" to on))
    }

    /// The listed rules, bounded and unique by id.
    suspend fun rules(): List<AccessRule> {
        val rules = tools.call("chief_rule_list")["rules"].array ?: throw ChiefError.unreadable("chief_rule_list")
        val seen = LinkedHashSet<String>()
        // Deduplication runs after the cut, so 200 raw entries can yield fewer rules, and the
        // first copy of an id wins.
        val listed = rules.take(TakeBound).mapNotNull(AccessRule::of).filter { seen.add(it.id) }
        post(listed.size <= TakeBound) { "a bounded list" }
        return listed
    }

    /// Change one rule: pause, resume, or delete.
    suspend fun setRule(rule: AccessRule, action: String) {
        pre(action in setOf("pause", "resume", "delete")) { "a known change to a rule" }
        tools.call("chief_rule_set", ChiefJson.objectOf("action" to action, "rule" to rule.id))
    }

    /// Revoke one access, only while it is in force.
    suspend fun revoke(grant: ChiefGrant) {
        pre(grant.allowed) { "only access in force is revoked" }
        tools.call("chief_delegation_decide", ChiefJson.objectOf("id" to grant.id, "choice" to "revoke"))
    }

    private companion object {
        /**
         * Caps get a larger bound than people, spaces and grants.
         */
        const val TakeBound = 200
        const val TakeCapBound = 500
    }
}
