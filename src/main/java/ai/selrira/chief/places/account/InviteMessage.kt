/*
 * Adds a person to the organization by address, using the role held in the state, and returns a
 * confirmation line.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgView
import androidx.compose.runtime.MutableState

/** Invite by address: a new person "is in it from the start." */
internal suspend fun inviteMessage(api: AccountPageApi, view: OrgView, address: String, roleState: MutableState<String>): String {
    val result = api.setOrgMember(view.id, email = address, role = roleState.value)
    // A false or missing newToChief flag falls to the already-in text.
    return if (result["newToChief"].bool == true) {
        "Invited $address. They're new to Chief, so one email invites them to Chief and ${view.name}; they're in it from the start."
    } else {
        "$address is in ${view.name} now."
    }
}
