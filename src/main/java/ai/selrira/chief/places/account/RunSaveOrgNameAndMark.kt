package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView

// Saves the typed name and the chosen mark.
internal suspend fun runSaveOrgNameAndMark(model: OrgsModel, view: OrgView, typed: String, next: OrgMark?) {
    // Asks act for a reload after saving, as leaving does.
    model.act(reload = true) { api -> saveOrgNameAndMark(api, view, typed, next) }
}
