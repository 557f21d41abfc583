package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.OrgChipWords
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place

import androidx.compose.runtime.MutableState

/**
 * Creates the space from what the wizard holds. The picked security is sent only when no draft
 * was used. When the space is made, the organization is recorded, the people are added, the
 * wizard closes and the conversations open on the new space; when refused, the reason is shown,
 * the request key is renewed if asked and a changed draft is read again.
 */
internal suspend fun createNewSpace(
    spaces: SpacesModel,
    org: String?,
    orgs: OrgChoice?,
    people: List<Contact>,
    typed: NewSpaceSteps.Typed,
    chat: ChatModel,
    openPlace: (Place) -> Unit,
    security: SpaceSecurityModel,
    name: MutableState<String>,
    about: MutableState<String>,
    createKey: MutableState<String>,
    chosen: MutableState<String?>,
    usedDraft: MutableState<String?>,
    usedVersion: MutableState<Int?>,
    withChief: MutableState<Boolean>,
    askFirst: MutableState<Boolean>,
    problem: MutableState<Copy?>,
    draftOpen: MutableState<Boolean>,
) {
    // Read once before the suspending call, so the request uses the choice and draft held at that
    // moment.
    val choice = chosen.value
    val sourceKey = usedDraft.value
    // With a draft, the security choice is sent as null and the draft id and version go instead.
    when (val made = spaces.create(name.value, about.value, createKey.value,
        if (sourceKey != null) null else choice, sourceKey, usedVersion.value, org)) {
        is SpacesModel.Creating.Made -> {
            // Falls back to the organization that was sent when the reply names none.
            if (orgs != null) orgs.made(made.org?.id ?: org)
            made.org?.let { chat.setNotice(OrgChipWords.madeIn(it.name)) }
            spaces.whosIn(made.space, withChief.value, askFirst.value, people, typed.emails, createKey.value)
            spaces.closeNew()
            chat.openSpace(made.space)
            openPlace(Place.CONVERSATIONS)
        }
        is SpacesModel.Creating.Refused -> {
            problem.value = made.words
            // Otherwise the key is kept, so a retry sends the same request key.
            if (made.newKey) createKey.value = spaces.newRequestKey()
            // A changed draft is read again and its picker reopened.
            if (made.changed && usedDraft.value != null) {
                security.rereadDraft(space = null, id = usedDraft.value!!)
                draftOpen.value = true
            }
        }
    }
}
