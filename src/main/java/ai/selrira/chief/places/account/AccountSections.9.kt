/*
 * Draws one section of the account screen from an AccountModel, whose mayAdd and findMe parts are
 * each Loading, Failed or Ready and decide which caption or control appears. User actions launch
 * the model's suspend calls setMayAdd, setFindable and resendConfirm in a composition scope. Every
 * control is disabled while model.acting is true.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.SameDomainConfirm
import ai.selrira.chief.client.places.SameDomainStanding
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// The "Who finds you" section: the may-add switch, the same-domain findability switch
// and, when pending, the email confirmation row.
@Composable
fun WhoFindsYouSection(model: AccountModel, modifier: Modifier = Modifier) {
    val colors = Chief.colors
    // The click and change callbacks are not suspending, so each model call is launched into this
    // scope.
    val scope = rememberCoroutineScope()
    Section("Who finds you", modifier) {
        AreaNotice(model, AccountArea.FINDS_YOU)
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ChiefText(
                    "People you know may add you to spaces",
                    ChiefType.ui.at(14.5f),
                    color = colors.text,
                )
                // Binding the part in the when lets each branch use its smart-cast fields: words
                // for Failed and ready for Ready.
                when (val mayAdd = model.mayAdd) {
                    is AccountPart.Loading -> Caption("Reading…")
                    is AccountPart.Failed -> Caption(mayAdd.words)
                    is AccountPart.Ready -> Caption(AccountWords.mayAdd(mayAdd.ready))
                }
            }
            // The switch only shows once the current setting is known.
            val canAdd = model.mayAdd.value
            if (canAdd != null) {
                Switch(
                    checked = canAdd,
                    onCheckedChange = { scope.launch { model.setMayAdd(it) } },
                    enabled = !model.acting,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.onAccent,
                        checkedTrackColor = colors.accent,
                    ),
                )
            }
        }
        // Unlike mayAdd, a loading findMe shows nothing, so only the first row appears until it
        // resolves; a failure shows its words as a caption.
        when (val findMe = model.findMe) {
            is AccountPart.Loading -> {}
            is AccountPart.Failed -> Caption(findMe.words)
            is AccountPart.Ready -> {
                val standing: SameDomainStanding? = findMe.ready
                // A Ready part with a null standing draws no findability row and no confirmation
                // row.
                if (standing != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            ChiefText(
                                standing.title,
                                ChiefType.ui.at(14.5f),
                                color = colors.text,
                            )
                            Caption(standing.sub)
                        }
                        // Same driven pattern as the first switch: checked follows
                        // standing.findable and changes only through setFindable updating the
                        // model.
                        Switch(
                            checked = standing.findable,
                            onCheckedChange = { scope.launch { model.setFindable(it) } },
                            enabled = !model.acting,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = colors.onAccent,
                                checkedTrackColor = colors.accent,
                            ),
                        )
                    }
                    // The confirmation row is nested under a non-null standing, so it never shows
                    // without the findability row above it.
                    val confirm: SameDomainConfirm? = standing.confirm
                    if (confirm != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                ChiefText(
                                    "Confirm your email",
                                    ChiefType.ui.at(14.5f),
                                    color = colors.text,
                                )
                                Caption(confirm.words)
                            }
                            // Offer to send the confirmation mail again.
                            if (confirm.mails) {
                                // Shares the acting flag with both switches, so a resend and a
                                // toggle cannot run together from this section.
                                ChiefButton(
                                    { scope.launch { model.confirmEmail() } },
                                    ButtonKind.SECONDARY,
                                    true,
                                    enabled = !model.acting,
                                ) {
                                    ChiefText("Send again")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
