/*
 * Shows the account screen's Devices section, driven by the devices state that AccountModel holds.
 * A loading state shows a reading indicator and a failure shows its message. A ready list shows
 * one row per device, and each device other than this phone gets a sign-out button that launches
 * signOutDevice in a coroutine. Two fixed rows always follow, whatever the device state: one hands
 * sign-in on a computer to the caller's callback, and one opens the model's download page.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.SignedDevice
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// The devices section of the account screen: the signed-in devices with their sign-out buttons,
// plus the sign-in and download actions.
@Composable
public fun DevicesSection(
    model: AccountModel,
    signInComputer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: Palette = Chief.colors
    // The sign-out click handler uses this scope to launch signOutDevice, so the click itself
    // returns at once.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    Section("Devices", modifier) {
        // The area notice sits above every device state, so it still shows while loading or after
        // a failure.
        AreaNotice(model, AccountArea.DEVICES)
        when (val state = model.devices) {
            is AccountPart.Loading -> CapsReading("Reading…")
            is AccountPart.Failed -> Caption(state.words)
            is AccountPart.Ready -> {
                // An empty list shows only this caption, because the loop below then runs zero
                // times.
                if (state.ready.isEmpty()) Caption("No devices are signed in.")
                for (device in state.ready) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                        ) {
                            // Null parts are dropped before joining. This phone with a last-seen
                            // time gives "this phone · seen …", while another device with no
                            // last-seen time gives just its kind.
                            val meta = listOfNotNull(
                                if (device.isThis) "this phone" else device.kind,
                                device.lastSeen?.let { "seen ${ChatTimes.friendly(it)}" },
                            ).joinToString(" · ")
                            ChiefText(device.name, ChiefType.ui.at(14.5f), colors.text, maxLines = 2)
                            // If both parts are null, meta is empty and no caption line is drawn.
                            if (meta.isNotEmpty()) Caption(meta)
                        }
                        // This phone gets no sign-out button.
                        if (!device.isThis) {
                            // Every sign-out button is disabled while model.acting is true, so
                            // sign-outs on other rows can't be started until the flag clears.
                            ChiefButton(
                                { scope.launch { signOutDevice(model, device) } },
                                ButtonKind.QUIET,
                                true,
                                enabled = !model.acting,
                                modifier = Modifier.semantics { contentDescription = "Sign out ${device.name}" },
                            ) {
                                ChiefText("Sign out")
                            }
                        }
                    }
                }
            }
        }
        // The sign-in row sits outside the state branch, so it shows even while the list is
        // loading or has failed.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ChiefText("Sign in on a computer", ChiefType.ui.at(14.5f), colors.text)
                Caption("With a code from this phone")
            }
            ChiefButton(signInComputer, ButtonKind.SECONDARY, true) {
                ChiefText("Sign in on a computer")
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ChiefText("Download Chief", ChiefType.ui.at(14.5f), colors.text)
                Caption("Apps for your computer and phone")
            }
            ChiefButton(
                { uriHandler.openUri(model.downloadPage) },
                ButtonKind.SECONDARY,
                true,
            ) {
                ChiefText("Download Chief")
            }
        }
    }
}

/** Signs one device out, under the devices area; the model shows what was done. */
private suspend fun signOutDevice(model: AccountModel, device: SignedDevice) =
    model.act(AccountArea.DEVICES) { api ->
        api.revoke(device.id)
        "${device.name} is signed out."
    }
