/*
 * Calls back only when deleting the organization reports success.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView

internal suspend fun deleteOrgAndBack(model: OrgsModel, view: OrgView, back: () -> Unit) {
    if (model.delete(view.id)) back()
}
