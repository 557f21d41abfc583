package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.SuggestionChoice

/** The bulk-dismiss action: with rows ticked, their header offers to retire them together. */
suspend fun ProjectsModel.dismissSelected() {
    // Only fixes the choice; which rows it touches is left to chooseSelected.
    chooseSelected(SuggestionChoice.DISMISS)
}
