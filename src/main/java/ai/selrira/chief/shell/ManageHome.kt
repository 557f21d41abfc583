/*
 * Builds the Manage home screen from shell counts and home facts, and sends each tap back through
 * a choose callback as a Place. ManageHomePage starts a read of the facts whenever they change. It
 * then shows either the setup steps or the ask field, a single waiting row, one row per
 * ManageHomePlace entry and, when the account offers them, a settings row. Each ManageHomePlace
 * row gets its line from facts.home, which decides whether it shows a reading mark, the received
 * words or nothing. The row helpers check their inputs with pre before drawing a ManageRow.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.client.places.ManageHomeLine
import ai.selrira.chief.client.places.ManageHomePlace
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.manage.SetChiefUp
import ai.selrira.chief.places.waiting.WaitingWords
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.ImeAction

/**
 * The Manage home: the first-run setup or an ask to Chief, the waiting row, the
 * manage places and, where the account offers them, the settings.
 */
@Composable
fun ManageHomePage(
    counts: ShellCounts,
    facts: ManageFacts,
    choose: (Place) -> Unit,
) {
    // Reads the facts again whenever they change.
    LaunchedEffect(facts) { facts.read() }
    // The account may be null, and so may its openSettings; either case hides the You section
    // below.
    val account = LocalShellAccount.current
    // The capability step is passed on as it is, while the keys and people steps go through
    // choose.
    val addCap = LocalAddCap.current
    PlacePage(Place.MANAGE) {
        ManageColumn {
            // Only an explicit true shows setup; while fresh is null or false, the ask field shows
            // instead.
            if (facts.fresh == true) {
                // A fresh account is set up first: keys, a capability, then people.
                SetChiefUp(
                    listOf(
                        { choose(Place.KEYS) },
                        addCap,
                        { choose(Place.PEOPLE) },
                    ),
                )
            } else {
                AskChiefField(LocalSendChief.current)
            }
            // A one-item list keyed by the place itself, so the waiting row gets the same list
            // styling as the sections.
            ManageList(listOf(Place.WAITING), { it }) { _ ->
                WaitingRow(counts.get(Place.WAITING)) { choose(Place.WAITING) }
            }
            ManageSection("Manage") {
                ManageList(ManageHomePlace.entries, ManageHomePlace::id) { place ->
                    val row = ManagePlace.of(place)
                    // reading is true only while no home has arrived and the read has not failed.
                    // In that state line is always null, which satisfies the row's precondition.
                    // After a failure, reading is false and line is null, so the row shows no
                    // leading words.
                    HomePlaceRow(
                        place = row,
                        counts = counts,
                        line = facts.home?.lines?.get(place),
                        reading = facts.home == null && !facts.failed,
                    ) { choose(row.opens) }
                }
            }
            // Settings are shown only where the account offers them.
            account?.openSettings?.let { openSettings ->
                ManageSection("You") {
                    // A single Unit item with no key function, used only to give the settings row
                    // list styling.
                    ManageList(listOf(Unit)) { _ ->
                        YouRow(
                            icon = ChiefIcon.INFO,
                            name = "Settings",
                            meaning = "You, notifications, your Chief, devices and your data",
                            action = openSettings,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A field to ask Chief for a change. Held with [rememberSaveable], the text survives
 * a configuration change.
 */
@Composable
internal fun AskChiefField(send: (String) -> Unit) {
    // The draft is held in saveable state so it survives recreation; it starts empty.
    var said by rememberSaveable { mutableStateOf("") }
    // The keyboard Send action and the button both call go. Text is trimmed first, so "  add keys
    // " is sent as "add keys". The field is cleared before send runs, and whitespace-only text
    // does nothing.
    val go = { val words = said.trim(); if (words.isNotEmpty()) { said = ""; send(words) } }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The input is capped on every change, so pasting 2,500 characters keeps only the first
        // 2,000.
        ChiefField(
            value = said,
            onValueChange = { said = it.take(2000) },
            placeholder = "Tell Chief what to set up or change",
            modifier = Modifier.weight(1f).semantics { contentDescription = "Ask Chief" },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { go() }),
        )
        // The button is enabled only for non-blank text, the same test go applies after trimming.
        ChiefButton(go, ButtonKind.PRIMARY, true, enabled = said.isNotBlank()) {
            ChiefText("Send", ChiefType.small, Chief.colors.text)
        }
    }
}

/**
 * The row that opens onto the waiting place, with how many are waiting.
 */
@Composable
internal fun WaitingRow(count: Int, onClick: () -> Unit) {
    // The count must not be negative. A count of 0 shows a chevron, while 3 shows a badge in the
    // waiting place's own tone.
    pre(count >= 0) { "W is a count" }
    val place = Place.WAITING
    ManageRow(
        title = place.title,
        subtitle = WaitingWords.subtitle(count),
        leading = { Glyph(place.icon) },
        trailing = {
            if (count > 0) CountBadge(count, place.countTone, true)
            else ManageChevron()
        },
        described = place.accessibilityName(count),
        onClick = onClick,
    )
}

/**
 * Draws one Manage place row. Its leading slot follows the reading state and the home line, and
 * its badge follows the place's count in counts.
 */
@Composable
internal fun HomePlaceRow(
    place: ManagePlace,
    counts: ShellCounts,
    line: ManageHomeLine?,
    reading: Boolean,
    onClick: () -> Unit,
) {
    // A row cannot be both reading and holding a line; a line arrives only once reading has
    // finished.
    pre(!(reading) || line == null) { "a line is read, or still being read" }
    val home = place.home
    val count = place.count(counts)
    val tone = Chief.colors
    ManageRow(
        title = home.title,
        subtitle = home.question,
        leading = when {
            // The cases are checked in order: reading first, then a received line, otherwise no
            // leading content.
            reading -> {
                {
                    ai.selrira.chief.theme.ChiefText(
                        text = "…",
                        style = ai.selrira.chief.theme.ChiefType.small,
                        color = tone.textMuted,
                        // The reading line has no words yet: hearing "ellipsis" is noise.
                        modifier = Modifier.clearAndSetSemantics { },
                        )
                }
            }
            // The received words, muted where the line is a gap.
            line != null -> {
                {
                    ai.selrira.chief.theme.ChiefText(
                        text = line.words,
                        style = ai.selrira.chief.theme.ChiefType.small,
                        color = if (line.isGap) tone.textMuted else tone.text,
                    )
                }
            }
            else -> null
        },
        trailing = {
            if (count > 0) CountBadge(count, CountTone.NEW, true)
            else ManageChevron()
        },
        // Only a place with a count gets its own spoken name.
        described = place.accessibilityName(counts).takeIf { count > 0 },
        onClick = onClick,
    )
}

/**
 * A row under You: an icon, a name and what the row holds.
 */
@Composable
internal fun YouRow(
    icon: ChiefIcon,
    name: String,
    meaning: String,
    action: () -> Unit,
) {
    // Both texts must be non-empty, since the row shows them as title and subtitle.
    pre(name.isNotEmpty() && meaning.isNotEmpty()) { "a row is named and says what it holds" }
    ManageRow(
        title = name,
        subtitle = meaning,
        leading = { Glyph(icon) },
        trailing = { ManageChevron() },
        onClick = action,
    )
}
