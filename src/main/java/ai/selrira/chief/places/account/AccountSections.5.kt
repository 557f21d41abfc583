/*
 * Renders the privacy block of the account screen from an AccountModel. Each part switches on an
 * AccountPart state: Ready draws the control, Failed shows the failure words as a caption, and
 * Loading draws nothing. User choices go through remembered callbacks that launch the model's
 * suspend actions on a scope tied to this composition. Every control is disabled while
 * model.acting is true. The proxies URL is checked by pre before anything is composed.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageSelect
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Privacy section of the account screen: the show-code switch, the personal time zone
 * and a link to the proxies page.
 */
@Composable
fun PrivacySection(model: AccountModel, proxiesPage: String, modifier: Modifier = Modifier) {
    // The proxies page is opened as a link, so it must be an http(s) URL.
    pre(
        proxiesPage.startsWith("https://") || proxiesPage.startsWith("http://"),
        { "the proxies link must be an http(s) URL" },
    )
    val chief = Chief.colors
    // Coroutines launched here are cancelled when this composable leaves the composition, so a
    // pending showCode or chooseTimeZone call can be cut short.
    val scope = rememberCoroutineScope()
    val openUrl = LocalUriHandler.current

    Section("Privacy", modifier) {
        AreaNotice(model = model, area = AccountArea.PRIVACY)

        // Show-code switch: label plus caption, toggle without its own label.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1f gives the label column all the width the switch leaves over, which
            // pushes the switch to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                ChiefText(text = "Show code", style = ChiefType.ui.at(14.5f), color = chief.text)
                // Ready gets its caption from AccountWords.showCode applied to the loaded value,
                // while Failed shows the model's own failure words.
                when (val part = model.showsCode) {
                    is AccountPart.Ready -> {
                        var survival = AccountWords.showCode(part.ready)
                        Caption(survival)
                    }

                    is AccountPart.Failed -> Caption(part.words)
                    is AccountPart.Loading -> Unit
                }
            }
            // The switch is drawn only when showsCode.value is non-null, so there is no toggle
            // until a boolean state is known.
            val shown = model.showsCode.value
            if (shown != null) {
                // The switch never flips itself. It hands the requested state to model.showCode,
                // and the checked state changes only when the model's value does. Keying on scope
                // and model keeps the same lambda across recompositions.
                val toggle: (Boolean) -> Unit = remember(scope, model) {
                    { given -> scope.launch { model.setShowsCode(given) } }
                }
                Switch(
                    checked = shown,
                    onCheckedChange = toggle,
                    enabled = !model.acting,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = chief.onAccent,
                        checkedTrackColor = chief.accent,
                    ),
                )
            }
        }

        // Personal time zone, picked from the SettingsZones catalog.
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            ChiefText(text = "Time zone", style = ChiefType.ui.at(14.5f), color = chief.text)
            when (val part = model.me) {
                is AccountPart.Ready -> {
                    // A null timeZone means no zone is stored yet, and the caption then falls back
                    // to the "Not set yet" text.
                    var current = part.ready.timeZone
                    Caption(current?.let { SettingsZones.words(it) } ?: "Not set yet · your browser or phone tells Chief")
                    // A "Choose" placeholder while no zone is stored, then the catalog.
                    var zones = remember(current) {
                        val zoneList = buildList {
                            if (current == null) add("Choose" to "")
                            SettingsZones.choices(current).forEach { zone ->
                                add("${SettingsZones.words(zone)} ($zone)" to zone)
                            }
                        }
                        zoneList
                    }
                    // When no zone is stored, selected becomes the empty string and matches the
                    // "Choose" placeholder.
                    ManageSelect(
                        options = zones,
                        selection = current ?: "",
                        described = "Time zone",
                        enabled = !model.acting,
                        disabled = setOf(""),
                        choose = remember(current, scope, model) {
                            { zone ->
                                if (zone.isNotEmpty() && zone != current) {
                                    // This only runs for a non-empty zone that differs from
                                    // current. Picking the placeholder or re-picking the stored
                                    // zone therefore never calls chooseTimeZone.
                                    scope.launch { model.setTimeZone(zone) }
                                }
                            }
                        },
                    )
                }

                is AccountPart.Failed -> Caption(part.words)
                is AccountPart.Loading -> Unit
            }
        }

        // Link to the proxies page; the whole row is the tap target.
        Box(
            modifier = Modifier
                .heightIn(min = Size.target)
                .clickable(role = Role.Button) { openUrl.openUri(proxiesPage) },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The tap handler sits on the surrounding Box, which is at least Size.target tall. The
            // text only supplies the visible label.
            ChiefText(
                text = "Proxies and their programs, for writing caps by hand.",
                style = ChiefType.small.at(13.0f),
                color = chief.accentText,
            )
        }
    }
}
