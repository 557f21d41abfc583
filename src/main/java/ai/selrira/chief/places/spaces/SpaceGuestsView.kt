/*
 * Lists the guests of one space and, for people who manage it, the actions on each guest. Nothing
 * is drawn when the space has no guests. Each guest shows a name and any facts that are known
 * about them. When `manages` is true, the row also gets same-person answers, either let-in/not-now
 * or remove, an account link, and a remove button for each agent. Actions run as coroutines in
 * `spaces.scope`, and most buttons are disabled while `spaces.acting` is set. The account action
 * is also handed a `problem` state, which shows as a warning above the list.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.launch

/**
 * The guests who came in through the space's link: who they are, what they read lately, and for
 * those who manage the space, letting them in, the same-person question, their account and
 * taking them or their agents out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpaceGuestsSection(spaces: SpacesModel, space: String, manages: Boolean) {
    // A space with no entry in `spaces.guests` is treated the same as one with an empty list.
    val guests = spaces.guests[space].orEmpty()
    // Returning here, before the Column, means an empty list shows no "Guests" heading either.
    if (guests.isEmpty()) return
    val colors = Chief.colors
    val uri = LocalUriHandler.current
    // Keyed on `space`, so a warning left over from another space is cleared on switching. A null
    // value means no warning is shown.
    val problem = remember(space) { mutableStateOf<String?>(null) }
    // Every button below launches its action in the model's scope, not in a scope tied to this
    // composable.
    val scope = spaces.scope
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Eyebrow("Guests")
        // Only the account action is given `problem`, so this warning can come only from that
        // action.
        problem.value?.let { ChatNote(it, NoteTone.WARN) }
        guests.forEach { guest: SpaceGuest ->
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                ChiefText(guest.name, ChiefType.uiStrong.at(14.5f), colors.text, maxLines = 1)
                // `listOfNotNull` drops each fact that is missing. Connectors count only when the
                // list is non-empty. For example, a guest with just `lastVisitAt` gets one grey
                // line.
                listOfNotNull(
                    guest.lastVisitAt?.let { GuestWords.lastHere(it, guest.cameBackVia) },
                    guest.namedLike?.let { GuestWords.readsLike(it) },
                    guest.waitingAgent?.let { GuestWords.withAgent(guest.name, it) },
                    guest.connectors.takeIf { it.isNotEmpty() }?.let { GuestWords.connectors(it) },
                ).forEach { ChiefText(it, ChiefType.small, colors.textSecondary) }
                // Guests are listed to everyone. Only managers see the controls below.
                if (manages) {
                    // The same-person block appears only when the guest carries a `samePerson`
                    // question.
                    guest.samePerson?.let { same ->
                        ChiefText(same.headline, ChiefType.small, colors.textSecondary)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                            // Each possible answer gets its own button, which passes that answer
                            // to the action.
                            same.answers.forEach { answer ->
                                ChiefButton({ scope.launch { guestSamePersonAnswerAction(spaces, space, guest, answer) } }, ButtonKind.SECONDARY, true, enabled = !spaces.acting) {
                                    guestSamePersonButtonLabel(answer)
                                }
                            }
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                        // A waiting guest can be let in or turned away. Any other guest can only
                        // be removed, so the two sets of buttons never show together.
                        if (guest.waiting) {
                            ChiefButton({ scope.launch { guestRowDecideTrue(spaces, space, guest) } }, ButtonKind.SECONDARY, true, enabled = !spaces.acting, content = GuestButtonLabels.letIn)
                            ChiefButton({ scope.launch { guestRowDecideFalse(spaces, space, guest) } }, ButtonKind.QUIET, true, enabled = !spaces.acting, content = GuestButtonLabels.notNow)
                        } else {
                            ChiefButton({ scope.launch { guestRowRemoveAction(spaces, space, guest) } }, ButtonKind.QUIET, true, enabled = !spaces.acting, content = GuestButtonLabels.removeGuest)
                        }
                        // The account button appears only when the guest has an account path. Its
                        // label is chosen from `signUp`.
                        if (guest.accountPath != null) {
                            ChiefButton({ scope.launch { guestAccountButtonAction(guest, space, uri, spaces, problem) } }, ButtonKind.QUIET, true) {
                                ChiefText(GuestWords.account(guest.signUp), ChiefType.ui, colors.accentText)
                            }
                        }
                    }
                    // One row per agent. The label takes `weight(1f)`, which keeps the remove
                    // button at the end of the row.
                    guest.agents.forEach { agent ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The mark shown after each agent's label is built from the guest's
                            // name.
                            ChiefText("${agent.label} · ${GuestWords.agentMark(guest.name)}", ChiefType.small, colors.textSecondary, Modifier.weight(1f))
                            ChiefButton({ scope.launch { guestAgentRemoveAction(spaces, space, guest, agent) } }, ButtonKind.QUIET, true, enabled = !spaces.acting, content = GuestButtonLabels.removeAgent)
                        }
                    }
                }
            }
        }
    }
}
