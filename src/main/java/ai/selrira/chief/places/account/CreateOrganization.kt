package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgMark

/** Creates the organization, then opens the new one. */
internal suspend fun createOrganization(
    model: OrgsModel, name: String, mark: OrgMark?, invite: List<String>, open: (String) -> Unit,
) {
    // A null id from create means nothing is opened.
    model.create(name, mark, invite)?.let { open(it) }
}
