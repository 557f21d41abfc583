package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Calls for the account page.
 */
class AccountPageApi(@JvmField val tools: ToolClient) {
    /** The mail-learning setting. */
    suspend fun mailLearning(): MailLearning = MailLearning.of(tools.call("chief_mail_learning"))

    suspend fun setMailLearning(mail: Boolean): MailLearning {
        val learning = MailLearning.of(tools.call("chief_mail_learning", ChiefJson.objectOf("mail" to mail)))
        // The reply must carry the asked-for value; a different or missing one fails rather than
        // passing as saved.
        if (learning.mail != mail) throw ChiefError.unreadable("chief_mail_learning")
        return learning
    }

    suspend fun noteAddress(address: String, person: String, remove: Boolean = false): String {
        pre(person.isNotEmpty() && person.length <= 200) { "someone, by their key" }
        pre(address.length in 3..254) { "an address" }
        val result = tools.call("chief_collaborator_address", ChiefJson.objectOf("person" to person, "address" to address, "remove" to remove))
        return ChatJson.text(result["said"]) ?: throw ChiefError.unreadable("chief_collaborator_address")
    }

    /** The signed-in user. */
    suspend fun me(): AccountSelf = AccountSelf.of(tools.call("chief_self_show"))

    /** Whether this person's Settings show advanced detail. */
    suspend fun showsCode(): Boolean {
        val person = tools.call("chief_status")["person"]
        // The reply counts only when the person has a string id or coreId; without either it
        // fails.
        if (person["id"].string == null && person["coreId"].string == null) throw ChiefError.unreadable("chief_status")
        // A missing or non-boolean "advanced" reads as off.
        return person["advanced"].bool == true
    }

    /** Turn advanced detail on or off for this person. Returns what the account reports. */
    suspend fun setShowsCode(show: Boolean): Boolean {
        val result = tools.call("chief_account_update", ChiefJson.objectOf("advanced" to show))
        return result["settings"]["advanced"].bool ?: throw ChiefError.unreadable("chief_account_update")
    }

    /** Whether other people may add you to their spaces. Reads it from contacts. */
    suspend fun peopleMayAdd(): Boolean {
        val result = tools.call("chief_contacts")
        return result["peopleMayAddToSpaces"].bool ?: throw ChiefError.unreadable("chief_contacts")
    }

    /**
     * Let other people add you to their spaces, or stop. Returns what the
     * daemon reports, not the caller's claim; a reply that does not carry it
     * fails.
     */
    suspend fun setPeopleMayAdd(allowed: Boolean): Boolean {
        val result = tools.call("chief_account_update", ChiefJson.objectOf("peopleMayAddToSpaces" to allowed))
        return result["settings"]["peopleMayAddToSpaces"].bool ?: throw ChiefError.unreadable("chief_account_update")
    }

    /** Set this person's own timezone (IANA id). Returns what the check read back. */
    suspend fun setTimeZone(zone: String): String {
        pre(zone.isNotBlank() && zone.length <= 64) { "an IANA zone" }
        val result = tools.call("chief_account_update", ChiefJson.objectOf("timeZone" to zone, "timeZoneFrom" to "person"))
        // A blank zone in the reply fails, the same as a missing one.
        return result["settings"]["timeZone"].string?.ifBlank { null } ?: throw ChiefError.unreadable("chief_account_update")
    }

    /** Rename. Returns whatever the check reported. */
    suspend fun rename(name: String): JsonElement {
        // Trimmed first, so the length limit applies to the trimmed name, and "  Ann  " is sent as
        // "Ann".
        val trimmed = name.trim()
        pre(trimmed.isNotEmpty() && trimmed.length <= 120) { "a name" }
        return tools.call("chief_self_update", ChiefJson.objectOf("action" to "rename", "value" to trimmed))
    }

    /** Signed-in devices, deduplicated by device id. */
    suspend fun devices(): List<SignedDevice> {
        val array = tools.call("chief_device_list")["devices"].array ?: throw ChiefError.unreadable("chief_device_list")
        val seenIds = LinkedHashSet<String>()
        // Rows SignedDevice.of cannot read are dropped rather than failing the list.
        val devices = array.mapNotNull { SignedDevice.of(it) }
        // Order matters: signedIn is tested first, so a signed-out row never claims its id, and a
        // later signed-in row with that id is still kept. seenIds.add is false for a repeat, so
        // the first signed-in row per id wins and list order holds.
        val unique = devices.filter { it.signedIn && seenIds.add(it.id) }
        check(ContractKind.POSTCONDITION, unique.map { it.id }.toSet().size == unique.size) { "each device once" }
        return unique
    }

    /** Revoke a device. Returns the check's word; true when it reported nothing. */
    suspend fun revoke(deviceId: String): Boolean {
        pre(deviceId.isNotEmpty() && deviceId.length <= 200) { "a device, by its id" }
        val result = tools.call("chief_device_revoke", ChiefJson.objectOf("deviceId" to deviceId))
        // Only an explicit false reports failure; a reply without "revoked" counts as revoked.
        return result["revoked"].bool ?: true
    }

    /** One org, by its id when one is given. */
    suspend fun org(orgId: String? = null): OrgView {
        pre(orgId == null || OrgIds.valid(orgId)) { "an org by its id" }
        val org = OrgView.of(tools.call("chief_org_show", ChiefJson.objectOf("orgId" to orgId))) ?: throw ChiefError.unreadable("chief_org_show")
        // The daemon must read back the asked-for org — a different org's
        // record echoed back would look like success otherwise.
        if (orgId != null && org.id != orgId) throw ChiefError.unreadable("chief_org_show")
        post(org.id.isNotEmpty()) { "an org has an id" }
        return org
    }

    /** What an org holds — spaces, connections, caps — counted per org id. */
    suspend fun holdings(orgId: String?): Map<String, OrgHoldings> {
        pre(orgId == null || OrgIds.valid(orgId)) { "an org by its id" }
        // All three lists must arrive as arrays before anything is counted; any missing one fails
        // the whole call.
        val spaces = tools.call("chief_spaces")["spaces"].array ?: throw ChiefError.unreadable("chief_spaces")
        val keys = tools.call("chief_keys")["keys"].array ?: throw ChiefError.unreadable("chief_keys")
        val caps = tools.call("chief_caps")["caps"].array ?: throw ChiefError.unreadable("chief_caps")

        val counts = HashMap<String, OrgHoldings>()
        // A row's own org, else the asked-for one.
        fun of(element: JsonElement): String? = RowOrg.of(element["org"])?.id ?: orgId
        fun count(element: JsonElement, update: (OrgHoldings) -> OrgHoldings) {
            val key = of(element) ?: return
            counts[key] = update(counts[key] ?: OrgHoldings())
        }
        spaces.forEach { element ->
            count(element) { it.copy(spaces = it.spaces + 1) }
        }
        keys.forEach { element ->
            if (element["service"].string == KeyService.LOCAL.raw) return@forEach
            count(element) { it.copy(connections = it.connections + 1) }
        }
        caps.forEach { element ->
            if (element["space"] is JsonObject) return@forEach
            count(element) { it.copy(caps = it.caps + 1) }
        }
        // Hands back a copy, so the working HashMap is never returned.
        val held = counts.toMap()
        check(ContractKind.POSTCONDITION, held.values.all { it.spaces >= 0 && it.connections >= 0 && it.caps >= 0 }) {
            "counts by org"
        }
        return held
    }

    /** Save decision training for an org. Returns "Saved." only when the daemon reads it back. */
    suspend fun setDecisionTraining(orgId: String, enabled: Boolean): String {
        pre(orgId.isNotEmpty()) { "an org" }
        val result = tools.call("chief_org_training_set", ChiefJson.objectOf("orgId" to orgId, "enabled" to enabled))
        // A reply that does not read back the asked-for value, or lacks it, fails instead of
        // returning "Saved.".
        if (result["decisionTraining"]["enabled"].bool != enabled) throw ChiefError.unreadable("chief_org_training_set")
        return "Saved."
    }

    /** Rename an org and/or change its mark. Returns whatever the check reported. */
    suspend fun updateOrg(orgId: String, name: String, mark: OrgMark?): JsonElement {
        val trimmed = name.trim()
        pre(OrgIds.valid(orgId) && trimmed.isNotEmpty() && trimmed.length <= 80) { "an org and a name" }
        return tools.call(
            "chief_org_update",
            ChiefJson.objectOf("orgId" to orgId, "name" to trimmed, "mark" to mark?.let { mapOf("letter" to it.letter, "color" to it.color) }),
        )
    }

    /** Change or remove one org member. */
    suspend fun setOrgMember(orgId: String, email: String? = null, userId: String? = null, role: String? = null, remove: Boolean = false): JsonElement {
        pre(orgId.isNotEmpty()) { "an org" }
        // Exactly one of email and userId must be given, never both or neither.
        pre((email == null) != (userId == null)) { "someone, by email or by user id" }
        pre(role == null || role == "admin" || role == "member") { "admin or member" }
        // "remove" goes out as true or null, never false.
        return tools.call(
            "chief_org_member_set",
            ChiefJson.objectOf("orgId" to orgId, "email" to email?.trim(), "userId" to userId, "role" to role, "remove" to if (remove) true else null),
        )
    }

    /** Preview deleting an org, as a dry run. */
    suspend fun orgDeletion(orgId: String): OrgDeletion {
        pre(OrgIds.valid(orgId)) { "an org by its id" }
        // dryRun asks for a preview only; deleteOrg sends the same call without it.
        val result = tools.call("chief_org_delete", ChiefJson.objectOf("orgId" to orgId, "dryRun" to true))
        val words = ChatJson.text(result["words"]) ?: throw ChiefError.unreadable("chief_org_delete")
        // Anything but an explicit false, including a missing field, counts as blocked.
        return OrgDeletion(result["blocked"].bool != false, words)
    }

    /** Delete an org for real. */
    suspend fun deleteOrg(orgId: String): Boolean {
        pre(OrgIds.valid(orgId)) { "an org by its id" }
        val result = tools.call("chief_org_delete", ChiefJson.objectOf("orgId" to orgId))
        // Only an explicit true counts as deleted; a missing field gives false.
        return result["deleted"].bool == true
    }

    /** Leave an org. */
    suspend fun leaveOrg(orgId: String): Boolean {
        pre(orgId.isNotEmpty()) { "an org" }
        val result = tools.call("chief_org_leave", ChiefJson.objectOf("orgId" to orgId))
        // As with revoke, a reply without "left" counts as left.
        return result["left"].bool ?: true
    }

    /** Create an org with an optional mark. Returns the new id. */
    suspend fun createOrg(name: String, mark: OrgMark?): String {
        val trimmed = name.trim()
        pre(trimmed.isNotEmpty() && trimmed.length <= 80) { "a name" }
        val result = tools.call("chief_org_create", ChiefJson.objectOf("name" to trimmed, "mark" to mark?.let { mapOf("letter" to it.letter, "color" to it.color) }))
        // An id that fails OrgIds.valid fails the call, the same as a missing one.
        return result["org"]["id"].string?.takeIf(OrgIds::valid) ?: throw ChiefError.unreadable("chief_org_create")
    }

    /** Request an account export. The download URL and its expiry are the fact to show. */
    suspend fun export(): AccountExport {
        val result = tools.call("chief_account_export")
        return AccountExport(ChatJson.text(result["downloadUrl"]) ?: throw ChiefError.unreadable("chief_account_export"), ChatJson.date(result["expiresAt"]))
    }

    /** Delete the account. True only when the check reports it deleted. */
    suspend fun deleteAccount(email: String): Boolean {
        val trimmed = email.trim()
        // Only an "@" and the length are checked here.
        pre(trimmed.contains("@") && trimmed.length <= 254) { "the person's email" }
        val result = tools.call("chief_account_delete", ChiefJson.objectOf("confirmEmail" to trimmed))
        // Only an explicit true counts as deleted.
        return result["deleted"].bool == true
    }

    /** Verify a sent message by id. */
    suspend fun verify(messageId: String): String? {
        val trimmed = messageId.trim()
        pre(trimmed.isNotEmpty() && trimmed.length <= 200) { "a message, by its id" }
        val result = tools.call("chief_verify", ChiefJson.objectOf("messageId" to trimmed))
        // A missing verdict is returned as null rather than failing.
        return ChatJson.text(result["verdict"])
    }
}
