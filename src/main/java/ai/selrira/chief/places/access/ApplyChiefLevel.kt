package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place

/** Set your chief's level in one space, and offer a tip when it changed. */
suspend fun applyChiefLevel(
    model: AccessModel,
    api: ChiefApi,
    space: PersonSpace,
    level: String,
    tips: ManageTips,
    first: String,
) {
    val changed = model.setChiefLevel(api, space, level)
    // The tip is offered only when setChiefLevel returns true, so an unchanged level adds none.
    if (changed) {
        tips.offer(Place.PEOPLE, ManageWords.levelPhrase(PeopleWords.levelName(level), first, space.name))
    }
}
