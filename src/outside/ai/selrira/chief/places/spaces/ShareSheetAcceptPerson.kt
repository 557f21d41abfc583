package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceShareLink

///Accept sharing with the given person.
private suspend fun shareSheetAcceptPerson(model: SpacesModel, space: String, person: SpaceShareLink.Person) {
    // Acceptance goes through the general changeShare call as a Decide change carrying true.
    model.changeShare(space, SpacesModel.ShareChange.Decide(person, true))
}
