/*
 * Shows parts of the account screen: a card for one person, listing their addresses with a Forget
 * button each and an inline field for adding another, plus a composable that draws nothing and
 * only runs effects against the same AccountModel. Button actions launch coroutines from a
 * composition-bound scope and call the model, and every button is disabled while model.acting is
 * true.
 */

package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.MailLearning
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ai.selrira.chief.places.chat.ChatTimes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.platform.LocalUriHandler
import ai.selrira.chief.client.places.SignedDevice
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.guard.Switch
import androidx.compose.material3.SwitchDefaults
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.ManageSelect
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.Role
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.YourPhotoButton
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.places.caps.CapsNote
import ai.selrira.chief.places.caps.NoteTone
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import ai.selrira.chief.client.places.SameDomainConfirm
import ai.selrira.chief.client.places.SameDomainStanding

/**
 * detail is shown only while the add field is open, below it, and a null detail shows nothing.
 */
@Composable fun LearningPerson(model: AccountModel, person: MailLearning.Person, detail: String?) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Both reset whenever a different person is shown.
    var adding by remember(person.key) { mutableStateOf(false) }
    var typed by remember(person.key) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        ChiefText(person.name, ChiefType.uiStrong.at(14f), color = colors.text)
        Caption(person.line)
        // One row per known address, each with its own button.
        for (address in person.addresses) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)
            ) {
                Box(Modifier.weight(1f)) { Caption(address) }
                // Forget acts on this row's address alone, and the content description names that
                // address so each button can be told apart by accessibility services.
                ChiefButton(
                    onClick = { scope.launch { model.forget(address, person) } },
                    kind = ButtonKind.QUIET,
                    true,
                    enabled = !model.acting,
                    modifier = Modifier.semantics { contentDescription = "Forget $address" },
                ) { ButtonText("Forget") }
            }
        }
        if (adding) {
            SaveField(
                label = "Their email",
                value = typed,
                onValueChange = { typed = it },
                busy = model.acting,
                keyboardType = KeyboardType.Email,
                onSave = {
                    scope.launch {
                        val address = typed.trim()
                        // The field is cleared and closed only when adopt returns true; on false
                        // the typed text and any detail caption stay so the entry can be
                        // corrected.
                        if (model.adopt(address, person)) {
                            typed = ""
                            adding = false
                        }
                    }
                },
            )
            detail?.let { Caption(it) }
        } else {
            // Its label comes from person.add rather than fixed text.
            ChiefButton(
                onClick = { adding = true },
                kind = ButtonKind.QUIET,
                true,
                enabled = !model.acting,
            ) { ButtonText(person.add) }
        }
    }
}
@Composable fun AccountReads(model: AccountModel, signOut: () -> Unit) {
    // Loads the account once per model.
    LaunchedEffect(model) { model.load() }
    // Once the account is deleted, sign out.
    LaunchedEffect(model.deleted) {
        // The effect also runs once on first composition, when deleted may still be false, so the
        // check keeps signOut from firing early.
        if (model.deleted) signOut()
    }
}

/*
 * Builds the account screen's data section from AccountModel state: the export button starts
 * exportAllData on a coroutine scope, the download button passes the export's URL to the platform
 * URI handler, and VerifyRows supplies the verification rows. The button's enabled state, the link
 * and the expiry caption are re-derived from the model on each recomposition.
 */
/**
 * The "Your data" section: an export row, the download link and expiry of the
 * current export, and the verification rows.
 */
@Composable
fun DataSection(model: AccountModel, modifier: Modifier = Modifier) {
    val colors = Chief.colors
    // Scope for the export click, so exportAllData runs as a coroutine rather than inside the
    // click callback.
    val scope = rememberCoroutineScope()
    // Read here because composition locals can only be read in composable code; the click lambda
    // below captures it.
    val uriHandler = LocalUriHandler.current
    Section("Your data", modifier) {
        AreaNotice(model, AccountArea.DATA)

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // Weight 1f gives the text column all leftover width, which keeps the button at its
            // own size at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText("Export everything", type = ChiefType.ui.at(14.5f), color = colors.text)
                Caption("Memory, conversations, caps and connections, never the secrets in them")
            }
            // Remembered on scope and model, so the same lambda is reused until either changes;
            // the button is disabled while model.acting is true.
            ChiefButton(
                remember(scope, model) { { scope.launch { exportAllData(model) } } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.acting,
            ) {
                ChiefText("Export", type = ChiefType.ui.at(14.5f), color = colors.text)
            }
        }

        // Once an export exists, its download link and expiry show below the row.
        model.export?.let { export ->
            val uri = uriHandler
            // Only web links are opened.
            if (export.downloadUrl.startsWith("https://") || export.downloadUrl.startsWith("http://")) {
                // A URL with any other scheme gets no button, but the expiry caption below still
                // shows.
                ChiefButton(
                    remember(uri, export) { { uri.openUri(export.downloadUrl) } },
                    ButtonKind.QUIET,
                    true,
                ) {
                    ChiefText("Download export", type = ChiefType.ui.at(14.5f), color = Chief.colors.text)
                }
            }
            // With a null expiresAt, no caption is shown.
            export.expiresAt?.let { expires ->
                Caption("The link works until ${ChatTimes.friendly(expires)}.")
            }
        }

        // Hairline divider above the verification rows.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = Tokens.Space.s1)
                .height(Tokens.Border.hairline)
                .background(colors.line),
        )
        // Placed after the divider, so the verification rows always come last, whether or not an
        // export exists.
        VerifyRows(model)
    }
}

/** The Export button's work: the model does the whole export. */
private suspend fun exportAllData(model: AccountModel) = model.exportAll()

/*
 * Shows the account screen's Devices section, driven by the devices state that AccountModel holds.
 * A loading state shows a reading indicator and a failure shows its message. A ready list shows
 * one row per device, and each device other than this phone gets a sign-out button that launches
 * signOutDevice in a coroutine. Two fixed rows always follow, whatever the device state: one hands
 * sign-in on a computer to the caller's callback, and one opens the model's download page.
 */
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

/*
 * Renders the learning part of the account screen from an AccountModel. It first shows the area's
 * notice, then picks a loading, failed or ready view from model.learning. The ready view shows the
 * intro, a mail switch, the people and accounts rows, and a button that opens model.privacyPage
 * through the platform URI handler.
 */
/**
 * What-Chief-learns-from — the mail-learning switch, the people Chief has
 * worked out, and the accounts.
 */
@Composable
fun LearningSection(model: AccountModel, modifier: Modifier = Modifier) {
   val c = Chief.colors
   val scope = rememberCoroutineScope()
   val uriHandler = LocalUriHandler.current
   Section("What Chief learns from", modifier) {
      AreaNotice(model, AccountArea.LEARNING)
      // Only the Ready branch reads part.ready, and the with block lets words, mail and people be
      // used unqualified.
      when (val part = model.learning) {
         is AccountPart.Loading -> CapsReading("Reading\u2026")
         is AccountPart.Failed -> Caption(part.words)
         is AccountPart.Ready -> with(part.ready) {
            Caption(words.intro)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
               // weight(1f) gives the text column the row's leftover width, so the switch keeps
               // its own size at the end.
               Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                  ChiefText(words.title, type = ChiefType.ui.at(14.5f), color = c.text)
                  Caption(words.sub)
               }
               // Checked comes only from mail, so the switch shows the model's value, not the tap.
               // The remembered callback is rebuilt only when scope or model changes, and each
               // toggle launches setMail. The switch stays disabled while model.acting is true.
               Switch(
                  checked = mail,
                  onCheckedChange = remember(scope, model) {
                     { checked: Boolean -> scope.launch { model.setMailLearning(checked) } }
                  },
                  enabled = !model.acting,
                  colors = SwitchDefaults.colors(
                     checkedTrackColor = c.accent, checkedThumbColor = c.onAccent,
                  ),
               )
            }
            LearningRow("People you work with", words.people)
            // Adds one LearningPerson per entry in list order, and an empty list leaves just the
            // heading row.
            people.forEach { LearningPerson(model, it, words.address) }
            LearningRow("Accounts", words.accounts)
            Caption(words.never)
            // Opens the privacy page in the browser.
            ChiefButton(
               onClick = remember(uriHandler, model) { { uriHandler.openUri(model.privacyPage) } },
               kind = ButtonKind.QUIET,
               enabled = true,
            ) {
               ChiefText("What Chief learns from your mail")
            }
         }
      }
   }
}

/*
 * Renders the privacy block of the account screen from an AccountModel. Each part switches on an
 * AccountPart state: Ready draws the control, Failed shows the failure words as a caption, and
 * Loading draws nothing. User choices go through remembered callbacks that launch the model's
 * suspend actions on a scope tied to this composition. Every control is disabled while
 * model.acting is true. The proxies URL is checked by pre before anything is composed.
 */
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

/*
 * Builds the "You" section of the account screen from an AccountModel. It switches on the state of
 * model.me to show a reading caption, the failure words, or your photo with your name and aliases.
 * A row joining the e-mail and organization calls openOrg when tapped. Once model.me is Ready, a
 * save field appears whose text is kept in local remembered state. Saving hands the trimmed text
 * to saveYourName in a coroutine.
 */
/**
 * The "You" section of the account screen: your photo, name and aliases, a row that opens
 * your organizations, and a field to set the name Chief should use for you.
 */
@Composable
fun YouSection(
    model: AccountModel,
    email: String?,
    org: String?,
    openOrg: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // When no photo provider is present, the photo button is skipped and the name column fills the
    // row.
    val selfFace = LocalYourPhoto.current
    // The typed name lives only in this composition, so it is not drawn from the model and starts
    // empty.
    var name by remember { mutableStateOf("") }
    Section("You", modifier) {
        AreaNotice(model, AccountArea.YOU)

        // Binding model.me to me lets each branch use the narrowed state, and only Ready draws the
        // name.
        when (val me = model.me) {
            is AccountPart.Loading -> CapsReading("Reading…")
            is AccountPart.Failed -> Caption(me.words)
            is AccountPart.Ready -> {
                // Your photo, then how Chief spells you and the other names it knows you by.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (selfFace != null) {
                        // Falls back in order: with no name and email "a@b", faceName is "a@b",
                        // and with both null it is "You".
                        val faceName = me.ready.name ?: email ?: "You"
                        val face = selfFace.face(faceName, email)
                        YourPhotoButton(
                            you = face,
                            size = 64.dp,
                            change = { selfFace.open() },
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                    ) {
                        // A null name shows this placeholder in place of an empty label.
                        ChiefText(me.ready.name ?: "Chief doesn't have your name yet", ChiefType.uiStrong, colors.text)
                        if (me.ready.aliases.isNotEmpty()) {
                            // Aliases ["Al", "Bo"] read "Also you: Al · Bo", and an empty list
                            // shows no caption at all.
                            Caption("Also you: " + me.ready.aliases.joinToString(" · "))
                        }
                    }
                }
            }
        }

        // A row showing your e-mail and organization that opens your organizations.
        val orgLine = listOfNotNull(email, org).joinToString(" · ").ifEmpty { "Organizations" }
        // With only an e-mail "a@b", orgLine is "a@b", and with both values null it falls back to
        // "Organizations". The whole row acts as one button whose spoken label adds ".
        // Organizations".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(
                    role = Role.Button,
                    onClick = openOrg,
                )
                .semantics(true) { contentDescription = "$orgLine. Organizations" },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted box takes the spare width, so the chevron stays at the row's end.
            Box(modifier = Modifier.weight(1f)) { Caption(orgLine) }
            ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)
        }

        // This reads model.me again, so the field appears only once your details have loaded.
        if (model.me is AccountPart.Ready) {
            // Saving sends the trimmed name and clears the field.
            SaveField(
                "Your name, as Chief should say it",
                name,
                { name = it },
                model.acting,
            ) {
                // The text is trimmed and the field cleared before launching, so the coroutine
                // gets the captured value while the field empties at once.
                val written = name.trim()
                name = ""
                scope.launch { saveYourName(model, written) }
            }
        }
    }
}

/** Saves the name Chief says for you, and says so. */
private suspend fun saveYourName(model: AccountModel, typed: String) =
    model.act(AccountArea.YOU) { api ->
        api.rename(typed)
        "Chief knows you as $typed now."
    }

/*
 * Reusable building blocks for the account screen. AreaNotice reads the shared AccountModel's
 * notice and noticeArea and draws the note only for the matching area; its button hands dismissal
 * back to the model. SaveField pairs a text field with a save button, and both save paths check
 * the same condition. Section stacks an eyebrow title over a padded card that holds the caller's
 * content.
 */
/** The transient note for one area, with a quiet button to act on it. */
@Composable
fun AreaNotice(model: AccountModel, area: AccountArea) {
  // The note shows only when a notice exists and its noticeArea equals this area. A null notice,
  // or one meant for a different area, emits nothing.
  model.notice
    ?.takeIf { model.noticeArea == area }
    ?.let { note ->
      Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start,
      ) {
        CapsNote(NoteTone.INFO, note)
        // remember(model) keeps the same click lambda across recompositions and builds a new one
        // only when a different model instance is passed.
        return@Column ChiefButton(
          onClick = remember(model) { { model.onDismissNotice() } },
          kind = ButtonKind.QUIET,
          true,
        ) { ChiefText(text = "Got it", style = ChiefType.ui.at(14.5f), color = Chief.colors.text) }
      }
    }
}

/** A two-line row: what was observed, with a caption beneath it. */
@Composable
fun LearningRow(observed: String, kept: String) {
  // The observed text sits above the kept caption, 2.dp apart.
  Column(
    verticalArrangement = Arrangement.spacedBy(2.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText(text = observed, style = ChiefType.ui.at(14.5f), color = Chief.colors.text)
    Caption(kept)
  }
}

/**
 * A single-line field with a button beside it. The button is enabled only while the value is not
 * blank and nothing is in flight; the keyboard's Done action is wired to the same save.
 */
@Composable
fun SaveField(
  label: String,
  value: String,
  onValueChange: (String) -> Unit,
  busy: Boolean,
  keyboardType: KeyboardType = KeyboardType.Text,
  action: String = "Save",
  onSave: () -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The keyboard's Done action is not disabled along with the button, so it repeats the button's
    // check. For example, a value of "  " is blank, so pressing Done does nothing, and a press
    // while busy is also ignored.
    ChiefField(
      value,
      onValueChange,
      label,
      Modifier.weight(1f),
      keyboardOptions = KeyboardOptions(
        autoCorrectEnabled = false,
        keyboardType = keyboardType,
        imeAction = ImeAction.Done,
      ),
      keyboardActions = KeyboardActions({ if (value.isNotBlank() && !busy) onSave() }),
    )
    // The enabled state is recomputed on each recomposition from the current value and busy.
    ChiefButton(
      onSave,
      ButtonKind.SECONDARY,
      true,
      enabled = value.isNotBlank() && !busy,
    ) { ChiefText(text = action, style = ChiefType.ui.at(14.5f), color = Chief.colors.text) }
  }
}

/**
 * A named section: an eyebrow label over one card surface.
 *
 * A title with no letters is a caller programming error, so [pre] fails loudly on it.
 */
@Composable
fun Section(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  // An empty title fails here, before the eyebrow or card is drawn.
  pre(title.isNotEmpty()) { "a titled section carries its name" }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
    Eyebrow(title)
    // The inner column fills the width, draws the card surface, and is padded by S4 inside it.
    // Children are spaced S3 apart, and the outer column puts S2 between the title and the card.
    Column(
      Modifier
        .fillMaxWidth()
        .chiefCard(Chief.colors)
        .padding(Tokens.Space.S4),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
      content = content,
    )
  }
}

/*
 * Renders a form where the person pastes a message id and asks the model whether they wrote it,
 * then shows the model's answer underneath. The typed id lives in local state, the check runs in a
 * coroutine from the remembered scope, and the result comes back through model.verdict, which this
 * composable reads on each recomposition.
 */
// Lets the person check whether a message attributed to them was really theirs.
@Composable
fun VerifyRows(model: AccountModel) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // Starts empty, and remember keeps the typed text across recompositions.
    var messageId by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            text = "Check a message said to be yours",
            style = ChiefType.ui.at(14.5f),
            color = c.text,
        )
        Caption("Paste a message's id to check whether you said it, as you.")
        // The id is copied into a local before launching, so the check uses the value as it was at
        // save time even if the field is edited while it runs.
        SaveField(
            "The message's id",
            messageId,
            { messageId = it },
            model.acting,
            action = "Check",
            onSave = {
                val text = messageId
                scope.launch { model.verify(text) }
            },
        )
        val verdict = model.verdict
        // While verdict is null, no result line is drawn.
        if (verdict != null) {
            ChiefText(
                text = verdict,
                style = ChiefType.ui.at(14f),
                color = c.text,
            )
        }
    }
}

/*
 * Draws one section of the account screen from an AccountModel, whose mayAdd and findMe parts are
 * each Loading, Failed or Ready and decide which caption or control appears. User actions launch
 * the model's suspend calls setMayAdd, setFindable and resendConfirm in a composition scope. Every
 * control is disabled while model.acting is true.
 */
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

/*
 * Renders the account deletion area as a two-step flow. A first button opens a confirmation field,
 * and the final delete runs in a coroutine only once the typed text passes emailMatches. Two
 * pieces of local state track whether confirmation is open and what has been typed, and Cancel
 * resets both. Caption supplies the small secondary text used for the warning.
 */
/**
 * The delete area. It is never a bare button: the account is deleted only after the
 * account's email has been typed to confirm.
 */
@Composable
fun DeleteSection(model: AccountModel, email: String?, modifier: Modifier = Modifier) {
    // The scope lets the delete button's click handler launch deleteAccount, so the work runs
    // outside composition.
    val scope = rememberCoroutineScope()
    // Remembered across recompositions: false shows the single "Delete account" button, true shows
    // the confirmation field with its two buttons.
    var deleting by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf("") }

    Section("Delete your account", modifier) {
        AreaNotice(model, AccountArea.DELETE)
        Caption("Your connections are removed, every cap you made is revoked, your agents are signed out, and your memory is erased. This can't be undone.")
        if (deleting) {
            // When email is null the label falls back to a generic prompt, but the delete button
            // can then never enable, since emailMatches rejects a null email.
            ChiefField(confirm, { confirm = it }, label = "Type ${email ?: "your email"} to confirm", modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email))
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                ChiefButton(
                    { scope.launch { deleteAccount(model, confirm) } },
                    ButtonKind.DANGER,
                    true,
                    // The email match gates the action itself: the button is dead until the
                    // typed address is right, not merely discouraged.
                    enabled = !model.acting && emailMatches(confirm, email),
                ) {
                    ChiefText("Delete everything")
                }
                ChiefButton(
                    {
                        // Clearing the typed text here means reopening the confirmation always
                        // starts from an empty field.
                        deleting = false
                        confirm = ""
                    },
                    ButtonKind.QUIET,
                    true,
                ) {
                    ChiefText("Cancel")
                }
            }
        } else {
            ChiefButton(
                { deleting = true },
                ButtonKind.DANGER,
                true,
            ) {
                ChiefText("Delete account")
            }
        }
    }
}

/**
 * Whether the typed text matches the account's email, ignoring case and surrounding
 * blanks. A missing or blank email never matches.
 */
fun emailMatches(typed: String, email: String?): Boolean {
    if (email.isNullOrBlank()) return false
    // Only surrounding blanks and letter case are ignored, so added spaces or different capitals
    // still match, while a missing or extra inner character does not.
    return typed.trim().equals(email.trim(), ignoreCase = true)
}

/** The delete button's work: edge spaces are dropped only for the model; the field keeps what was typed. */
private suspend fun deleteAccount(model: AccountModel, confirm: String) = model.delete(confirm.trim())

/**
 * A line of small secondary text.
 */
@Composable
fun Caption(text: String) {
    // Fixes the small type at 13 and the secondary colour, so callers pass only the text.
    ChiefText(text, ChiefType.small.at(13f), Chief.colors.textSecondary)
}
