/*
 * Stateless Compose pieces for the memory screens, each drawn from `Chief.colors` and `Tokens`
 * with the caller holding every value and callback. Nothing here keeps its own state except the
 * search field's remembered interaction source, which only tracks focus. Several pieces check
 * their inputs with `pre` before drawing anything. The two text inputs pass each edit to the
 * caller through a try/catch: a failure that `Boundary.contains` recognises goes to
 * `Boundary.workEnded`, and any other failure is rethrown. Choices such as the tone, undo versus
 * dismiss, and authorship are made per call from the arguments.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.Authorship
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import ai.selrira.chief.theme.lowShadow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Weekly activity as bars: each week's count scaled against the fullest of
 * the last eight shown, an empty week a visible low bar in the line color.
 */
@Composable
fun ActivityBars(weekly: List<Int>) {
    // The check runs before any scaling, so a negative count never reaches the height arithmetic
    // below.
    pre(weekly.all { it >= 0 }) { "a week's count is not negative" }

    val colors = Chief.colors
    // Only the last eight weeks are drawn. A shorter list draws fewer bars, and an empty list
    // draws none.
    val shown = weekly.takeLast(8)
    // The divisor is never below 1, so an empty list or a run of zero weeks cannot divide by zero.
    // For example, shown = [0, 3, 6] gives top = 6.
    val top = maxOf(1, shown.maxOrNull() ?: 1)

    Row(
        modifier = Modifier.height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each height is 22dp scaled by count/top, with a 2dp floor. With top = 6, counts 0, 3 and
        // 6 give 2dp (floor, line color), 11dp and 22dp.
        shown.forEach { count ->
            Box(
                Modifier
                    .width(6.dp)
                    .height(maxOf(2.dp, 22.dp * count / top))
                    .background(if (count > 0) colors.textSecondary else colors.line, RoundedCornerShape(1.5.dp)),
            )
        }
    }
}

/**
 * Search your memory: one field whose value and submit live wherever the
 * caller holds them. A query runs only when submitted (IME Search), which
 * also clears the focus so the keyboard goes away. Clear is offered while
 * there is a query.
 */
@Composable
fun MemorySearchField(query: String, onChange: (String) -> Unit, submit: () -> Unit, clear: () -> Unit) {
    val colors = Chief.colors
    // Remembered so the same source survives recomposition. Its focus state switches the border
    // between the focus and control colors.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focusManager = LocalFocusManager.current
    val shape = RoundedCornerShape(Tokens.Radius.md)

    // When there is a query, the end padding drops to zero so the clear target sits flush against
    // the trailing edge. With an empty query, 13dp balances the start padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.control)
            .background(colors.surface, shape)
            .border(Tokens.Border.strong, if (focused) colors.focus else colors.control, shape)
            .padding(start = 13.dp, end = if (query.isNotEmpty()) 0.dp else 13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceIconView(PlaceIcon.of(ChiefIcon.SEARCH), colors.textMuted, 18.dp)
        BasicTextField(
            value = query,
            onValueChange = { next ->
                // A failure the boundary knows ends the work instead of the screen
                try {
                    // The caller owns the text, so the field only shows `query` again after the
                    // caller has stored the new value.
                    onChange(next)
                } catch (e: Throwable) {
                    // Only failures the boundary recognises are absorbed here. Everything else
                    // still propagates out of the edit.
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            },
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Search your memory" },
            singleLine = true,
            textStyle = ChiefType.body.text.copy(color = colors.text),
            cursorBrush = SolidColor(colors.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus()
                submit()
            }),
            interactionSource = interaction,
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under the field in the same box, so it occupies the
                    // text's position and disappears as soon as there is a character.
                    if (query.isEmpty())
                        ChiefText("Search your memory", ChiefType.body, colors.textMuted, maxLines = 1)
                    field()
                }
            },
        )
        // The clear target exists only while there is text. What clearing does is left entirely to
        // the `clear` callback.
        if (query.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = clear)
                    .semantics { contentDescription = "Clear the search" },
                contentAlignment = Alignment.Center,
            ) {
                PlaceIconView(PlaceIcon.of(ChiefIcon.CLOSE), colors.textMuted, Tokens.Size.iconSmall)
            }
        }
    }
}

/**
 * A snackbar: a raised slab with the check, the message, and either Undo
 * or a dismiss.
 */
@Composable
fun MemorySnackbar(notice: MemoryNotice, undo: () -> Unit, dismiss: () -> Unit) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)

    // Width is capped at 520dp and fills up to that cap. The colors are inverted, with a
    // text-colored ground and bg-colored content, so the slab stands out from the page.
    Row(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .lowShadow(shape, colors.dark)
            .background(colors.text, shape)
            .padding(start = Tokens.Space.s4, end = Tokens.Space.s1),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceIconView(PlaceIcon.of(ChiefIcon.CHECK), colors.bg, 18.dp)
        ChiefText(
            notice.message,
            ChiefType.small,
            colors.bg,
            Modifier
                .weight(1f)
                .padding(vertical = Tokens.Space.s2),
        )
        // Only the presence of `notice.undo` decides which control appears. The click itself calls
        // the `undo` parameter, not anything stored on the notice.
        if (notice.undo != null) {
            Box(
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .widthIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = undo),
                contentAlignment = Alignment.Center,
            ) {
                // Undo is an underlined word rather than an icon, inside a box kept at least the
                // target size in both directions.
                Text(
                    "Undo",
                    color = colors.bg,
                    style = ChiefType.uiStrong.at(14f).text.copy(textDecoration = TextDecoration.Underline),
                )
            }
        } else {
            // Nothing to undo: the notice can be dismissed instead.
            Box(
                modifier = Modifier
                    .size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = dismiss)
                    .semantics { contentDescription = "Dismiss" },
                contentAlignment = Alignment.Center,
            ) {
                PlaceIconView(PlaceIcon.of(ChiefIcon.CLOSE), colors.bg, Tokens.Size.iconSmall)
            }
        }
    }
}

/**
 * The way back, named for where it goes.
 */
@Composable
fun MemoryBackButton(destination: String = "Memory", back: () -> Unit) {
    // An empty destination would leave the visible label blank.
    pre(destination.isNotEmpty()) { "the way back names where it goes" }

    val colors = Chief.colors

    // The spoken description becomes "Back to <destination>", for example "Back to Memory" by
    // default. It is plain "Back" when the destination is itself "Back", so it never reads "Back
    // to Back".
    Row(
        modifier = Modifier
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = back)
            .semantics { contentDescription = if (destination != "Back") "Back to $destination" else "Back" }
            .padding(end = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceIconView(PlaceIcon.of(ChiefIcon.BACK), colors.textSecondary, Tokens.Size.iconSmall)
        ChiefText(destination, ChiefType.compact, colors.textSecondary)
    }
}

/**
 * A row in a read that is in flight -- the spinner and the words.
 */
@Composable
fun MemoryLoadingRow(text: String) {
    pre(text.isNotEmpty()) { "a read in progress says what it reads" }

    val colors = Chief.colors

    // Merging descendants makes the spinner and the words one accessibility node, read as a single
    // item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is given, so the spinner is indeterminate.
        CircularProgressIndicator(Modifier.size(16.dp), color = colors.textMuted, strokeWidth = 2.dp)
        ChiefText(text, ChiefType.small, colors.textSecondary)
    }
}

/**
 * A quiet callout: a soft ground tinted by tone, an icon, the words, and
 * optionally one action.
 */
@Composable
fun MemoryNote(
    text: String,
    tone: MemoryNoteTone = MemoryNoteTone.PLAIN,
    icon: ChiefIcon = ChiefIcon.INFO,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    pre(text.isNotEmpty()) { "a note has words" }
    // The label and the callback come together or not at all, so a button never appears without
    // words or words without a button.
    pre((actionLabel == null) == (onAction == null)) { "an action says what it does" }

    val colors = Chief.colors
    // The tone picks the icon's color and the soft ground under the note.
    val (foreground, ground) = when (tone) {
        MemoryNoteTone.PLAIN -> colors.textSecondary to colors.subtle
        MemoryNoteTone.WARN -> colors.warning to colors.warningSoft
        MemoryNoteTone.BAD -> colors.danger to colors.dangerSoft
        MemoryNoteTone.INFO -> colors.info to colors.infoSoft
    }
    val shape = RoundedCornerShape(Tokens.Radius.md)

    // Vertical padding shrinks from s3 to s1 when there is an action, since the button brings its
    // own height. Merging makes the note read as one item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ground, shape)
            .padding(horizontal = Tokens.Space.s4, vertical = if (onAction == null) Tokens.Space.s3 else Tokens.Space.s1)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceIconView(PlaceIcon.of(icon), foreground, 18.dp)
        ChiefText(text, ChiefType.small, colors.text, Modifier.weight(1f))
        // Both checks are needed for the compiler to treat the two values as non-null, even though
        // `pre` already ties them together.
        if (actionLabel != null && onAction != null) {
            ChiefButton(onAction, ButtonKind.QUIET, true) { ButtonText(actionLabel) }
        }
    }
}

/**
 * A source's content rendered as a quote: a rule on the left and the quote
 * type. Selectable, so the words can be copied.
 */
@Composable
fun MemoryQuote(text: String) {
    pre(text.isNotEmpty()) { "a quote has words" }

    val colors = Chief.colors

    // Intrinsic minimum height makes the row exactly as tall as its content. The rule's
    // `fillMaxHeight` then matches the quote's height instead of an unbounded one.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(colors.lineStrong),
        )
        // The padding goes on the selection container so the gap to the rule is not part of the
        // selectable text.
        SelectionContainer(Modifier.padding(start = Tokens.Space.s3)) {
            ChiefText(text, ChiefType.quote, colors.text)
        }
    }
}

/**
 * An editing surface: a text field drawn as a bordered surface at least
 * minHeight tall, with the placeholder shown while it is empty.
 */
@Composable
fun MemoryEditor(text: String, onChange: (String) -> Unit, placeholder: String, minHeight: Dp = 88.dp, style: TypeStyle = ChiefType.body, description: String = placeholder) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)

    // The field is not single-line, so it grows with the text beyond `minHeight`. Edits go through
    // the same boundary catch as the search field.
    BasicTextField(
        value = text,
        onValueChange = { next ->
            // A failure the boundary knows ends the work instead of the screen
            try {
                onChange(next)
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
                Boundary.workEnded()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = description },
        textStyle = style.text.copy(color = colors.text),
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { field ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .background(colors.surface, shape)
                    .border(Tokens.Border.strong, colors.control, shape)
                    .padding(horizontal = Tokens.Space.s3, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder appears only while the text is empty, and only if there is a
                // placeholder to show.
                if (text.isEmpty() && placeholder.isNotEmpty())
                    ChiefText(placeholder, style, colors.textMuted)
                field()
            }
        },
    )
}

/**
 * An "All sources" chip, then one chip per source summary that has a source.
 * A null selection means all.
 */
@Composable
fun MemorySourceChips(sources: List<MemorySourceSummary>, selected: String?, choose: (String?) -> Unit) {
    // The first chip is "All sources", selected exactly when `selected` is null, and choosing it
    // passes null back.
    val chips = buildList {
        add(ManageChip("All sources", selected = selected == null) { choose(null) })
        // A summary with no sources is skipped. Otherwise its first source is the id used both to
        // mark the chip selected and to report the choice. Two summaries sharing a first source
        // would be selected together.
        sources.forEach { summary ->
            val providerId = summary.sources.firstOrNull() ?: return@forEach
            add(ManageChip(summary.label, selected = selected == providerId) { choose(providerId) })
        }
    }
    // The selection itself lives with the caller. These chips only report choices through
    // `choose`.
    ManageChips(chips)
}

/**
 * A state, said in words: mono type, in full ink when emphasized and muted
 * otherwise.
 */
@Composable
fun StateWord(text: String, emphasized: Boolean = false) {
    pre(text.isNotEmpty()) { "a state is said in words" }

    val colors = Chief.colors
    // Twelve-point mono on one line, so state words keep a fixed, compact shape. Emphasis changes
    // only the ink, not the size.
    val style = ChiefType.mono.at(12f)
    ChiefText(
        text,
        style,
        color = if (emphasized) colors.text else colors.textMuted,
        maxLines = 1,
    )
}

/**
 * Who wrote what you are about to read: a line naming the author, and
 * nothing for an original.
 */
@Composable
fun AuthorshipLine(authorship: Authorship) {
    // Each authorship maps to one line of words. `Someone` inserts its `who` into the text, and
    // `Original` maps to null.
    val text = when (authorship) {
        Authorship.Original -> null
        Authorship.Yours -> "Your words"
        is Authorship.Someone -> "${authorship.who}'s words"
        Authorship.Agent -> "An agent's words"
        Authorship.View -> "Written by your agent"
    }
    // A null text draws nothing at all, so an original takes no space in the layout.
    if (text != null) {
        ChiefText(text, ChiefType.small, Chief.colors.textSecondary)
    }
}
