package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.time.Instant

/**
 * The small pieces shared across the Spaces surface: grant lines, the card frame and title,
 * outcome rows, faces, icons, section labels and the two-tone lockup.
 */

/**
 * One line about what's allowed, what isn't, or how long it lasts: a tiny glyph, then the words.
 */
@Composable
internal fun SpaceGrantLine(kind: GrantKind, words: String) {
    val colors = Chief.colors

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Rows align to the top, so the glyph is nudged down to sit beside the first line of words
        // even when they wrap.
        Box(modifier = Modifier.padding(top = 3.dp)) {
            when (kind) {
                GrantKind.CAN -> ChiefIconView(
                    icon = ChiefIcon.CHECK,
                    tint = colors.success,
                    size = Tokens.Size.iconSmall,
                )

                GrantKind.CANNOT -> ChiefIconView(
                    icon = ChiefIcon.LOCK,
                    tint = colors.textSecondary,
                    size = Tokens.Size.iconSmall,
                )

                GrantKind.LASTS -> ChiefIconView(
                    icon = ChiefIcon.CLOCK,
                    tint = colors.textSecondary,
                    size = Tokens.Size.iconSmall,
                )
            }
        }

        ChiefText(
            text = words,
            style = ChiefType.body.at(14.5f),
            color = colors.text,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The shell a card stands in: a rounded frame, a header with what the card is, its strong
 * label and an optional time, then a padded column for the card's own body.
 */
@Composable
internal fun SpaceCardFrame(
    eyebrow: String,
    strong: String,
    instant: Instant?,
    accent: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header always opens with the eyebrow and a " · " separator, so an empty eyebrow would
    // leave a bare dot.
    pre(eyebrow.isNotEmpty()) { "a card says what it is" }

    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    // The eyebrow and the time share this colour, so both switch together when the card is
    // accented.
    val labelColor = if (accent) colors.accentText else colors.textMuted

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(
                width = Tokens.Border.hairline,
                color = if (accent) colors.accentLine else colors.line,
                shape = shape,
            ),
    ) {
        // eyebrow · strong (left), time (right).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (accent) colors.accentSoft else Color.Transparent)
                .padding(horizontal = Tokens.Space.s4, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            Text(
                text = buildAnnotatedString {
                    // Both parts are uppercased; only the strong part is recoloured, and the
                    // eyebrow keeps the label colour.
                    append("${eyebrow.uppercase()} · ")

                    withStyle(SpanStyle(color = colors.text)) {
                        append(strong.uppercase())
                    }
                },
                style = ChiefType.label.text,
                color = labelColor,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )

            // With no instant the header holds only the label, which then takes the full width.
            instant?.let {
                ChiefText(
                    text = ChatTimes.clock(it),
                    style = ChiefType.mono.at(12f),
                    color = labelColor,
                )
            }
        }

        // The divider under the header uses the same colour as the border, so an accented card
        // stays one tone.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(Tokens.Border.hairline)
                .background(if (accent) colors.accentLine else colors.line),
        )

        // The card's own body.
        Column(
            modifier = Modifier.fillMaxWidth().padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            content = content,
        )
    }
}

/**
 * The card's title block: the title as a heading, then the optional quote beside a thin bar.
 */
@Composable
internal fun SpaceCardTitle(title: String, quote: String?) {
    val colors = Chief.colors
    val space = Tokens.Space
    val type = ChiefType

    Column(verticalArrangement = Arrangement.spacedBy(space.s3)) {
        ChiefText(
            text = title,
            style = type.heading.at(20f),
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )

        quote?.let {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(24.dp)
                        .background(colors.lineStrong),
                )

                ChiefText(
                    text = it,
                    style = type.quote,
                    color = colors.textSecondary,
                    modifier = Modifier.padding(start = space.s3),
                )
            }
        }
    }
}

/**
 * What became of the card: a pill with the outcome's words, then an optional note.
 */
@Composable
internal fun SpaceOutcomeRow(outcome: SpaceOutcome, note: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatePill(
            text = outcome.words,
            tone = if (outcome.allowed) PillTone.OK else PillTone.PLAIN,
        )

        note?.let {
            ChiefText(
                text = it,
                style = ChiefType.small,
                color = Chief.colors.textSecondary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// MARK: - Faces and the little icons

/** A person's face; a guest shows no picture. */
internal val SpacePerson.face: FacePerson
    get() = FacePerson(name = name, picture = if (guest) null else picture, isYou = you)

/**
 * A small label above a form; the first one sits flush at the top.
 */
@Composable
internal fun SpaceSectionLabel(words: String, first: Boolean = false) {
    Eyebrow(
        text = words,
        modifier = Modifier.padding(
            top = if (first) 0.dp else Tokens.Space.s3,
            bottom = 2.dp,
        ),
    )
}

/**
 * The two-tone lockup: the strong part, then the quiet part muted. One `Text` so the pair
 * wraps and ellipsizes as one string.
 */
@Composable
internal fun SpaceTwoTone(
    strong: String,
    quiet: String,
    style: TypeStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    val colors = Chief.colors

    val line = buildAnnotatedString {
        append(strong)

        withStyle(SpanStyle(color = colors.textMuted)) {
            // The quiet part follows with no separator, so callers supply any space between the
            // two.
            append(quiet)
        }
    }

    Text(
        text = line,
        style = style.text,
        color = colors.text,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}
