package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView
import androidx.compose.runtime.MutableState

// Adds the person by address and confirms with the "new to Chief" copy.
internal suspend fun sendInvite(model: OrgsModel, view: OrgView, address: String, roleState: MutableState<String>) {
    // No reload is requested here, unlike saving or leaving an organization.
    model.act { api -> inviteMessage(api, view, address, roleState) }
}
