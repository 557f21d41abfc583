package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.LineSource
import ai.selrira.chief.client.places.LineSources
import ai.selrira.chief.client.places.ProjectSeen
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/*
 * Where a line came from, shown wherever memory is read: a quiet caption under
 * the line, with the rest a tap away.
 *
 * A source that opens something on this screen underlines as the link it is,
 * via [LocalOpenLineSource]; anything else is a plain note.
 */

/**
 * Opens a line's source. Null when nothing is provided, in which case every
 * label stays a plain note; otherwise only sources that pass [LineSource.opens]
 * underline and route taps through it.
 */
val LocalOpenLineSource = staticCompositionLocalOf<((LineSource) -> Unit)?> { null }

/**
 * The quiet provenance caption under a line (and under a project's summary):
 * the newest source's label — an underlined opener when it passes [LineSource.opens]
 * and something is provided to open it, a plain note otherwise — plus a "more"
 * link that opens the rest in a sheet. With no sources at all, it shows [fallback].
 */
@Composable
fun LineSourceCaption(sources: LineSources?, fallback: String) {
    val c = Chief.colors
    val open = LocalOpenLineSource.current
    // Whether the sheet listing all sources is showing.
    var sheet by remember { mutableStateOf(false) }
    // With no sources there is nothing to list, so this returns before the caption and sheet are
    // built and [fallback] is the whole caption.
    if (sources == null) {
        ChiefText(fallback, ChiefType.small, c.textSecondary)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        val newest = sources.newest
        when {
            // With no newest source, the summary label of the whole set stands in for it, muted
            // like a plain note.
            newest == null -> ChiefText(sources.label, ChiefType.small, c.textMuted)
            // Both conditions are needed: a source that opens underlines only when something is
            // provided to open it, otherwise it falls to the plain note below.
            newest.opens && open != null -> Text(
                newest.label,
                color = c.textSecondary,
                style = ChiefType.small.text.copy(textDecoration = TextDecoration.Underline),
                modifier = Modifier
                    .heightIn(min = 28.dp)
                    .clickable(role = Role.Button) {
                        open(newest)
                    }
                    .padding(vertical = 4.dp),
            )
            else -> ChiefText(newest.label, ChiefType.small, c.textMuted)
        }
        val more = sources.more
        // The "more" link needs a newest source above it, so the sheet can only be opened from a
        // caption that shows one.
        if (more != null && newest != null) {
            Text(
                more,
                color = c.accentText,
                style = ChiefType.small.text,
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .clickable(role = Role.Button) {
                        sheet = true
                    }
                    .padding(vertical = 6.dp),
            )
        }
    }
    // The sheet sits outside the column and gets the same opener, so its rows follow the same rule
    // for what is tappable as the caption does.
    if (sheet) LineSourcesSheet(sources, open) { sheet = false }
}

/** The sources in a sheet, one per row, openable rows marked with a chevron. */
@Composable
fun LineSourcesSheet(sources: LineSources, open: ((LineSource) -> Unit)?, done: () -> Unit) {
    val c = Chief.colors
    ModalBottomSheet(
        onDismissRequest = done,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.bg,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChiefText(
                    "Where this came from",
                    ChiefType.heading.at(18f),
                    c.text,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                // Done and a dismiss gesture both call the same [done], so either way the
                // caption's sheet flag is cleared.
                ChiefButton(done, ButtonKind.QUIET, true) { ButtonText("Done") }
            }
            Column(horizontalAlignment = Alignment.Start) {
                sources.list.forEach { s ->
                    val tappable = s.opens && open != null
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = Tokens.Size.target)
                            .then(
                                if (tappable) Modifier.clickable(role = Role.Button) {
                                    // The sheet is dismissed before the source opens, so it is
                                    // already going away when whatever the opener shows appears.
                                    done()
                                    open?.invoke(s)
                                } else Modifier,
                            )
                            .padding(vertical = Tokens.Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ChiefText(
                            s.label,
                            ChiefType.body,
                            if (tappable) c.text else c.textMuted,
                            modifier = Modifier.weight(1f),
                        )
                        // The chevron marks exactly the tappable rows; the rest get no trailing
                        // icon.
                        if (tappable) ChiefIconView(
                            ChiefIcon.CHEVRON,
                            c.textMuted,
                            Tokens.Size.iconSmall,
                        )
                    }
                    HorizontalDivider(color = c.line)
                }
            }
        }
    }
}

/**
 * The change marker on a memory line: a small accent word on a soft pill,
 * not a bold font.
 */
@Composable
fun LineChangeTag(words: String) {
    val c = Chief.colors
    ChiefText(
        words,
        ChiefType.tabStrong,
        c.accentText,
        modifier = Modifier
            .background(c.accentSoft, RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/**
 * The quiet note on a summary that may not reflect the lines yet: the sentence
 * from [LineChangeWords.seen], and when there is news, a "Got it" button that
 * is disabled, with a spinner beside it, while [loading].
 */
@Composable
fun ProjectSeenNote(seen: ProjectSeen, loading: Boolean, gotIt: () -> Unit) {
    val c = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            LineChangeWords.seen(seen),
            ChiefType.small,
            if (seen.news) c.text else c.textSecondary,
        )
        // With no news the note is only the sentence; there is nothing to acknowledge.
        if (seen.news) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while loading, so the acknowledgement cannot be sent again until the
                // current one finishes.
                ChiefButton(
                    gotIt,
                    ButtonKind.PRIMARY,
                    true,
                    enabled = !loading,
                ) {
                    ChiefIconView(ChiefIcon.CHECK, c.text, Tokens.Size.iconSmall)
                    ButtonText("Got it")
                }
                if (loading) Spinner()
            }
        }
    }
}
