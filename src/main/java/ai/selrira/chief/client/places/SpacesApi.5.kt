package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class SpacesApi(val tools: ToolClient) {

    suspend fun decideRequest(
        approvalId: String, decision: SpaceDecision, capId: String? = null,
    ): String {
        pre(isId(approvalId)) { "a request is named by its approvalId" }
        // A capId may only go with ALLOW; DENY with a capId fails the precondition.
        pre(capId == null || decision == SpaceDecision.ALLOW) {
            "a cap answers a request only when it is allowed"
        }
        return decide(approvalId, "space_request", decision, capId)
    }

    suspend fun decideOffer(
        approvalId: String, decision: SpaceDecision, reason: String? = null,
    ): String {
        pre(isId(approvalId)) { "an offer is named by its id" }
        // A reason is accepted only with DENY, must not be blank, and is capped at 500 characters.
        pre(reason == null || (decision == SpaceDecision.DENY && reason.isNotBlank() && reason.length <= 500)) {
            "a reason only for a decline, in at most 500 characters"
        }
        return decide(approvalId, "space_cap", decision, null, reason)
    }

    suspend fun decideProposal(
        approvalId: String, decision: SpaceDecision, reason: String? = null,
    ): String {
        pre(isId(approvalId)) { "a proposal is named by its id" }
        pre(reason == null || (decision == SpaceDecision.DENY && reason.isNotBlank() && reason.length <= 500)) {
            "a reason only for a decline, in at most 500 characters"
        }
        return decide(approvalId, "space_proposal", decision, null, reason)
    }

    suspend fun decideMemoryAsk(approvalId: String, release: Boolean): String {
        // Memory asks also cap the id at 40 characters, tighter than isId's 200.
        pre(isId(approvalId) && approvalId.length <= 40) { "an ask is named by its id" }
        return decide(
            approvalId, "space_memory",
            if (release) SpaceDecision.ALLOW else SpaceDecision.DENY,
            null,
        )
    }

    suspend fun allowHeld(approvalId: String, kind: String, capId: String? = null): HeldAllow? {
        pre(isId(approvalId) && approvalId.length <= 40) { "a decision is named by its id" }
        pre(kind == "space_request" || kind == "space_memory") { "a space's held kinds" }
        pre(capId == null || kind == "space_request") { "a cap answers only a request" }
        // Unlike decide, this sends hold=true and always allows, returning a HeldAllow that
        // undoHeld can later reverse.
        val args = ChiefJson.objectOf(
            "approvalId" to approvalId,
            "kind" to kind,
            "decision" to SpaceDecision.ALLOW.raw,
            "capId" to capId,
            "hold" to true,
        )
        val out = tools.call("chief_approval_decide", args)
        val held = HeldAllow.of(out)
        // A null HeldAllow is still a valid answer when the reply carries a status; only a reply
        // with neither is unreadable.
        if (held == null && out.get("status")?.let { ChatJson.text(it) } == null) {
            throw ChiefError.unreadable("chief_approval_decide")
        }
        return held
    }

    suspend fun undoHeld(held: HeldAllow) {
        held.undo(tools)
    }

    suspend fun decide(
        approvalId: String, kind: String, decision: SpaceDecision,
        capId: String?, reason: String? = null,
    ): String {
        // The kind is checked here, but the id checks live in the public wrappers.
        pre(kind == "space_request" || kind == "space_cap"
            || kind == "space_proposal" || kind == "space_memory") { "one of a space's kinds" }
        // The reason is trimmed before sending, after the callers checked it is not blank.
        val args = ChiefJson.objectOf(
            "approvalId" to approvalId,
            "kind" to kind,
            "decision" to decision.raw,
            "capId" to capId,
            "note" to reason?.trim(),
        )
        val out = tools.call("chief_approval_decide", args)
        return out.get("status")?.let { ChatJson.text(it) }
            ?: throw ChiefError.unreadable("chief_approval_decide")
    }

    suspend fun invite(spaceId: String, email: String, clientRequestKey: String): JsonElement {
        pre(isId(spaceId)) { "a space is named by its id" }
        // Only the trimmed length is checked, 3 to 254 characters, and the trimmed form is what
        // gets sent.
        pre(email.trim().let { it.length in 3..254 }) { "an email" }
        pre(clientRequestKey.matches(Regex("^[A-Za-z0-9_-]{1,200}$"))) {
            "a request key of letters, digits, - and _"
        }
        return tools.call(
            "chief_space_invite",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "email" to email.trim(),
                "clientRequestKey" to clientRequestKey,
            ),
        )
    }

    suspend fun inviteKnown(spaceId: String, userId: String, clientRequestKey: String): Boolean {
        pre(isId(spaceId)) { "a space is named by its id" }
        pre(userId.isNotEmpty() && userId.length <= 200) {
            "someone the person knows, by their user id"
        }
        pre(clientRequestKey.matches(Regex("^[A-Za-z0-9_-]{1,200}$"))) {
            "a request key of letters, digits, - and _"
        }
        val out = tools.call(
            "chief_space_invite",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "userId" to userId,
                "clientRequestKey" to clientRequestKey,
            ),
        )
        // Only an explicit true counts as added; a missing or non-boolean "added" reads as false.
        return out.get("added").bool == true
    }

    suspend fun leaveChiefOut(spaceId: String): JsonElement {
        pre(isId(spaceId)) { "a space is named by its id" }
        return tools.call(
            "chief_conversation_agent_remove",
            ChiefJson.objectOf("spaceId" to spaceId, "agent" to "chief"),
        )
    }

    @Throws(ChiefError::class)
    suspend fun inviteCandidates(spaceId: String): List<Contact> {
        pre(isId(spaceId)) { "a space is named by its id" }
        try {
            val out = tools.call(
                "chief_space_invite_candidates",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
            val arr = out.get("people").array
                ?: throw ChiefError.unreadable("chief_space_invite_candidates")
            val seen = HashSet<String>()
            // Entries that Contact.of can't read are skipped, and a repeated id keeps only its
            // first entry, so [a, b, a] becomes [a, b] in the server's order.
            return arr.mapNotNull { Contact.of(it) }.filter { seen.add(it.id) }
        } catch (e: ChiefError) {
            // Only a missing candidates tool falls through to the contacts list; any other failure
            // from the candidates call is rethrown.
            if (e.code != ChiefError.Code.UNKNOWN_TOOL) throw e
        }
        val contacts = ContactList.of(tools.call("chief_contacts")).contacts
        // Without the candidates tool, fall back to the contacts that aren't hidden.
        return contacts.filterNot { it.hidden }
    }

    suspend fun cancelInvite(inviteId: String): Boolean {
        pre(isId(inviteId)) { "an invitation is named by its id" }
        val out = tools.call(
            "chief_invite_cancel",
            ChiefJson.objectOf("inviteId" to inviteId),
        )
        // A reply without "cancelled" counts as cancelled; only an explicit false reports failure.
        return out.get("cancelled").bool ?: true
    }

    suspend fun setMember(
        spaceId: String, userId: String, role: String?, remove: Boolean = false,
    ): JsonElement {
        pre(isId(spaceId)) { "a space is named by its id" }
        pre(userId.isNotEmpty() && userId.length <= 200) { "someone, by their user id" }
        // Exactly one of a role or removal: remove=true with a null role, or remove=false with a
        // role.
        pre(remove != (role != null)) { "a role, or taking them out" }
        pre(role == null || role == "admin" || role == "member") { "admin or member" }
        return tools.call(
            "chief_space_member_set",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "userId" to userId,
                "role" to role,
                "remove" to if (remove) true else null,
            ),
        )
    }

    companion object {
        /**
         * Only the plain space character is rejected, so "a b" fails while a tab passes.
         */
        fun isId(id: String): Boolean = id.isNotEmpty() && id.length <= 200 && !id.contains(" ")
    }
}
