/*
 * Implements the plain () -> Unit callback type, so the wizard's confirm action can be passed
 * wherever a click lambda is expected. It keeps the MutableState holders themselves rather than
 * their values, so onNewSpaceConfirm sees the wizard's state as it is at the click.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place

import androidx.compose.runtime.MutableState

/**
 * Click handler of the new-space wizard: hands the state it captured to [onNewSpaceConfirm].
 */
internal class NewSpaceConfirm(
    private val org: WorkOrg?,
    private val spaces: SpacesModel,
    private val name: MutableState<String>,
    private val about: MutableState<String>,
    private val createKey: MutableState<String>,
    private val chosen: MutableState<String?>,
    private val usedDraft: MutableState<String?>,
    private val usedVersion: MutableState<Int?>,
    private val withChief: MutableState<Boolean>,
    private val askFirst: MutableState<Boolean>,
    private val choice: OrgChoice?,
    private val people: List<Contact>,
    private val chat: ChatModel,
    private val openPlace: (Place) -> Unit,
    private val security: SpaceSecurityModel,
    private val problem: MutableState<Copy?>,
    private val draftOpen: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val editing: MutableState<Place?>,
) : () -> Unit {
    /**
     * The arguments are positional and must follow onNewSpaceConfirm's parameter order. Several
     * share a type, such as name, about and createKey or withChief and askFirst, so swapping two
     * would still compile.
     */
    override fun invoke() = onNewSpaceConfirm(org, spaces, name, about, createKey, chosen, usedDraft, usedVersion,
        withChief, askFirst, choice, people, chat, openPlace, security, problem, draftOpen, saving, editing)
}
