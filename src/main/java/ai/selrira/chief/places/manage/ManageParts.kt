package ai.selrira.chief.places.manage

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ConnectionStatus
import ai.selrira.chief.client.places.ConnectionTone
import ai.selrira.chief.client.places.ManageTipsApi
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalSendChief
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The touch floor every interactive surface in an editor holds to: nothing
 * the hand touches may be smaller than 48dp.
 */
internal val ManageTouch: Dp = 48.dp

/** [ManageTouch] under the name the other places import. */
@get:JvmName("manageTouchDp")
val manageTouch: Dp get() = ManageTouch

/**
 * One [ManageTips] for the whole editor, shared across the editor's
 * surfaces. The feed needs the ChiefApi the editor already holds, so the
 * hand is given rather than built from a global.
 *
 * The tips are held in a view-model keyed to the api hand, so the same
 * instance survives an Activity recreation. The load is launched once per
 * [ManageTips] instance.
 */
@Composable
internal fun rememberManageTips(api: ChiefApi): ManageTips {
    // Keyed on the api hand so a genuinely new client gets a new holder.
    val key = "manage-tips-${System.identityHashCode(api)}"
    // The holder is looked up by a key built from the api object's identity. Each distinct client
    // gets its own holder, and the same client finds the one already made.
    val holder: ManageTipsHolder = viewModel(key = key) {
        ManageTipsHolder()
    }
    // First hand in builds the tips; the same instance survives recreation.
    val tips = holder.tips ?: ManageTips(ManageTipsApi(api.tools), holder.scope).also {
        holder.tips = it
    }
    LaunchedEffect(tips) { tips.load() }
    return tips
}

/**
 * A pill a thing can be chosen by. It lifts to the accent tint when chosen,
 * so the eye finds the selection before it reads the word.
 */
@Composable
internal fun WayChip(words: String, selected: Boolean = false, choose: () -> Unit) {
    // Blank words are refused: the chip has no icon or description, so its words are all it says.
    pre(words.isNotBlank()) { "a chip says what it does" }
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.pill)
    val space = Tokens.Space
    // The outer box holds the 48dp touch height and takes the tap. The pill drawn inside is only
    // its text plus 5dp above and below, so the hit area is larger than what is seen.
    Box(
        modifier = Modifier
            .heightIn(min = ManageTouch)
            .clickable(role = Role.Button, onClick = choose),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .background(if (selected) colors.accentSoft else colors.bg, shape)
                .border(
                    Tokens.Border.hairline,
                    if (selected) colors.accentLine else colors.lineStrong,
                    shape,
                )
                .padding(horizontal = space.s3, vertical = 5.dp),
        ) {
            ChiefText(
                text = words,
                style = ChiefType.small,
                color = if (selected) colors.accentText else colors.textSecondary,
                maxLines = 1,
            )
        }
    }
}

/**
 * Add something by being told, not by filling a form. The same place carries
 * the hand: the return key or the trailing words hand it to Chief. An
 * optional [note] carries the soft reinforcement of what a field accepts
 * (email, number) without gating on it.
 */
@Composable
internal fun AddSayField(
    label: String,
    placeholder: String,
    hint: String,
    value: String,
    change: (String) -> Unit,
    note: String? = null,
    hand: () -> Unit,
) {
    pre(label.isNotBlank() && placeholder.isNotBlank() && hint.isNotBlank()) {
        "a field says what it asks, and how to hand it over"
    }
    val colors = Chief.colors
    val space = Tokens.Space
    Column(
        verticalArrangement = Arrangement.spacedBy(space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        // The return key hands over only non-blank text, matching the disabled trailing words
        // below. Nothing here checks the value against the note.
        ChiefField(
            value = value,
            onValueChange = change,
            placeholder = placeholder,
            modifier = Modifier.fillMaxWidth().heightIn(min = ManageTouch),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { if (value.isNotBlank()) hand() }),
            singleLine = true,
            label = label,
        )
        // The trailing hand: the words that send it, full reach at the edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled while the value is blank; the muted colour below tells the same thing to
            // the eye.
            Box(
                modifier = Modifier
                    .heightIn(min = ManageTouch)
                    .clickable(enabled = value.isNotBlank(), role = Role.Button, onClick = hand)
                    .padding(horizontal = space.s2),
                contentAlignment = Alignment.CenterEnd,
            ) {
                ChiefText(
                    text = hint,
                    style = ChiefType.small,
                    color = if (value.isNotBlank()) colors.accentText else colors.textMuted,
                    maxLines = 1,
                )
            }
        }
        // The note is shown only when given and never blocks the hand.
        if (note != null) {
            ChiefText(note, ChiefType.small, colors.textMuted)
        }
    }
}

/**
 * The tip note for an editor, and its feed failure beside it. The tip is one
 * calm line; the small "Don't show these tips" affordance hides the tips;
 * the close dismisses this one line. A failure is shown as a quiet warning
 * line.
 */
@Composable
internal fun ManageTipNote(tips: ManageTips, place: Place) {
    val colors = Chief.colors
    // Quiet failure: say so, calmly.
    tips.failure?.let { failure ->
        ChiefText(failure, ChiefType.small, colors.warning)
    }
    // The failure line is drawn before this return, so it shows on every place and even when there
    // is no tip. Only the tip itself must belong to this place.
    val tip = tips.tip?.takeIf { it.place == place } ?: return
    val space = Tokens.Space
    // A polite live region, so a screen reader reads a new tip once its current speech ends
    // instead of cutting in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.subtle, RoundedCornerShape(Tokens.Radius.md))
            .padding(start = space.s4, top = space.s2, bottom = space.s2)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight takes the width left over, so the close square keeps its full 48dp however
        // long the tip runs.
        Column(
            modifier = Modifier.weight(1f).padding(top = space.s2),
            verticalArrangement = Arrangement.spacedBy(space.s1),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(ManageWords.tip(tip.phrase), ChiefType.small, colors.text)
            // Tapping here calls hide(), while the close square calls dismiss().
            Box(
                modifier = Modifier
                    .heightIn(min = ManageTouch)
                    .clickable(role = Role.Button) { tips.hide() },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText("Don't show these tips", ChiefType.small, colors.accentText)
            }
        }
        // The close is icon-only, so the content description is what a screen reader says. The
        // square is the full touch size around a small icon.
        Box(
            modifier = Modifier
                .size(ManageTouch)
                .clickable(role = Role.Button) { tips.dismiss() }
                .semantics { contentDescription = "Dismiss" },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(
                icon = ChiefIcon.CLOSE,
                tint = colors.textSecondary,
                size = Tokens.Size.iconSmall,
            )
        }
    }
}

/**
 * Ask Chief in the editor's own words: a compact field the hand fills and
 * sends into this place's conversation, with the place's examples as
 * tappable sentences.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AskChiefBar(bar: AskBar) {
    val colors = Chief.colors
    val askChief = LocalAskChief.current
    val sendChief = LocalSendChief.current
    // Saved state keeps the half-typed question across recreation of the screen.
    var asking by rememberSaveable { mutableStateOf("") }
    // Sends the trimmed text and clears the field before handing it on. Whitespace alone sends
    // nothing and leaves the field as it was; for example "  hi " sends "hi".
    fun send() {
        val sequence = asking.trim()
        if (sequence.isEmpty()) return
        asking = ""
        sendChief(sequence)
    }
    val space = Tokens.Space
    Column(
        verticalArrangement = Arrangement.spacedBy(space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefField(
                value = asking,
                onValueChange = { asking = it.take(2_000) },
                placeholder = bar.placeholder,
                modifier = Modifier.weight(1f).heightIn(min = ManageTouch),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                label = "Ask Chief",
            )
            // Enabled by the same blank test send() applies after trimming, so a whitespace-only
            // field neither lights the button nor sends.
            ChiefButton(
                { send() },
                ButtonKind.SECONDARY,
                true,
                enabled = asking.isNotBlank(),
            ) {
                ChiefIconView(
                    icon = ChiefIcon.ARROW_RIGHT,
                    tint = Chief.colors.accentText,
                    size = Tokens.Size.iconSmall,
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(space.s2),
            verticalArrangement = Arrangement.Center,
        ) {
            // The label sits in a 48dp-tall box so it centres on the same line as the 48dp chips
            // beside it.
            Box(
                modifier = Modifier.heightIn(min = ManageTouch),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText("Try", ChiefType.small, colors.textMuted)
            }
            // An example goes through askChief, not sendChief, and leaves whatever is typed in the
            // field untouched.
            for (example in bar.examples) WayChip(example) { askChief(example) }
        }
    }
}

/**
 * One quiet step of an add flow: a small label over whatever the step asks.
 * It carries no chrome of its own, so it stays a sheet.
 */
@Composable
internal fun AddStep(label: String, content: @Composable ColumnScope.() -> Unit) {
    pre(label.isNotBlank()) { "a step is labelled" }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow(label)
        content()
    }
}

/**
 * A connector's state as a calm word beside a small dot in its tone.
 */
@Composable
internal fun StatusWord(status: ConnectionStatus) {
    val colors = Chief.colors
    val colour = toneInk(status.tone, colors)
    // Seven dp, held to the 4–12dp range.
    val dotSize = Drawing.pre(7.dp, 4.dp..12.dp) { "a status dot is small" }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(dotSize)
                .background(colour, CircleShape),
        )
        ChiefText(status.words, ChiefType.small, colour, maxLines = 1)
    }
}

/**
 * The colour a status tone is inked in, read through the palette's semantic
 * inks — success, warning, danger, muted.
 */
internal fun toneInk(tone: ConnectionTone, colors: Palette): Color = when (tone) {
    // The when has no else branch, so a new tone will not compile until it is given an ink here.
    ConnectionTone.OK -> colors.success
    ConnectionTone.WARN -> colors.warning
    ConnectionTone.BAD -> colors.danger
    ConnectionTone.MUTED -> colors.textMuted
}

/**
 * The ways to begin an add, as chips; the current choice is lifted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AddWays(
    ways: List<Pair<String, () -> Unit>>,
    chosen: String? = null,
) {
    // An empty list is refused, since there would be no way to begin an add.
    pre(ways.isNotEmpty()) { "at least one way" }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        for ((way, choose) in ways) {
            // Selection matches by words. Two ways with the same words both lift together, and a
            // null chosen lifts none.
            WayChip(way, selected = way == chosen, choose = choose)
        }
    }
}
