package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView

internal suspend fun leaveOrgAndBack(model: OrgsModel, view: OrgView, back: () -> Unit) {
    // Closes this screen once no organization is open any more.
    model.act(reload = true, dismissId = view.id) { api -> leaveOrgMessage(api, view) }
    // Read after act returns, so changes act made to openId count.
    if (model.openId == null) back()
}
