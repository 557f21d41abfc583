/*
 * Builds the Compose parts of the Keys screen: a tag's mark tile, the notice card with its action
 * buttons, labelled entry fields, a progress row, and the activity block that joins them.
 * KeysActivity reads a KeysModel's working text and notice, shows the spinner and the notice
 * together, and sends dismissal and the assistant fix back to the model. KeyGlyph turns a logo's
 * SVG path data into a vector through logoVector, remembered per path, and shows letters instead
 * when that yields null.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefSecretField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.time.Instant

// -- KeyGlyph ----------------------------------------------------------------

/** The tag's mark: a Chief icon, or a subtle tile with the logo or the initials. */
@Composable
fun KeyGlyph(mark: KeyMark, size: Dp = 40.dp) {
    // Every measurement below uses the value returned here, not the raw size parameter.
    val glyph = Drawing.pre(size, 32.dp..64.dp) { "a glyph is 32 to 64 points" }
    val c = Chief.colors
    // A logo's vector is parsed once per path, not once per frame.
    val brand = mark as? KeyMark.Logo
    // This is null when the mark is not a Logo or its path can't be parsed. Keying remember on the
    // path means a changed path is parsed again.
    val logo = brand?.let { remember(it.path) { logoVector(it.path) } }
    // Icon marks skip the tile entirely and draw the Chief glyph at the checked size.
    if (mark is KeyMark.Icon) {
        Glyph(mark.icon, size = glyph)
        return
    }
    // Tiles above 48 points get 16-point corners. For example, a 64 tile gets 16 and the default
    // 40 gets Tokens.Radius.md.
    Box(
        Modifier
            .size(glyph)
            .background(
                c.subtle,
                RoundedCornerShape(if (glyph > 48.dp) 16.dp else Tokens.Radius.md)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The logo fills half the tile, so a 40-point tile draws a 20-point logo tinted with the
        // text colour.
        if (logo != null) {
            Icon(
                imageVector = logo,
                contentDescription = null,
                modifier = Modifier.size(glyph * 0.5f),
                tint = c.text
            )
        } else {
            // This branch is reached by a Letter, or by a Logo whose path gave no vector. Any
            // other mark kind would make the cast throw.
            val letter = (mark as? KeyMark.Letter)?.letter ?: (mark as KeyMark.Logo).letter
            // Below 40 points the heading shrinks to 17, so a 32-point tile gets 17 and the
            // default 40 keeps the full heading.
            ChiefText(letter, if (glyph < 40.dp) ChiefType.heading.at(17f) else ChiefType.heading, c.textSecondary)
        }
    }
}

// -- KeyNoteView -------------------------------------------------------------

/**
 * The one note the Keys screen shows at a time, with the actions it offers.
 */
@Composable
fun KeyNoteView(
    notice: KeyNotice,
    open: ((String) -> Unit)?,
    onDismiss: (() -> Unit)?,
    next: KeyNoteNext? = null,
    onFix: ((FixKeyTarget) -> Unit)? = null,
) {
    val c = Chief.colors
    // The tone picks a strong colour for the icon and a soft one for the card's background.
    val (colour, soft) = when (notice.tone) {
        KeyNotice.Tone.OK -> c.success to c.successSoft
        KeyNotice.Tone.INFO -> c.info to c.infoSoft
        KeyNotice.Tone.WARN -> c.warning to c.warningSoft
        KeyNotice.Tone.BAD -> c.danger to c.dangerSoft
    }
    // WARN and BAD share the alert icon and differ only by colour.
    val icon = when (notice.tone) {
        KeyNotice.Tone.OK -> ChiefIcon.CHECK
        KeyNotice.Tone.INFO -> ChiefIcon.INFO
        else -> ChiefIcon.ALERT
    }
    // A notice about a new connection is announced politely.
    val polite = notice.connected?.let { _ -> Modifier.semantics { liveRegion = LiveRegionMode.Polite } } ?: Modifier
    // The live-region modifier is added after the padding, and only when the notice names a
    // connected tag.
    Row(
        Modifier
            .fillMaxWidth()
            .background(soft, RoundedCornerShape(Tokens.Radius.md))
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3)
            .then(polite),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.Top
    ) {
        ChiefIconView(icon, colour, 18.dp, modifier = Modifier.padding(top = 1.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start
        ) {
            ChiefText(notice.words, ChiefType.small, c.text)
            val fixKey = notice.fixKey
            // The fix button needs both a fixKey on the notice and an onFix handler. If either is
            // missing, no button is shown.
            if (fixKey != null && onFix != null) {
                ChiefButton(
                    { onFix(fixKey) },
                    ButtonKind.PRIMARY,
                    true
                ) {
                    ChiefText("Fix with assistant", ChiefType.uiStrong, Chief.colors.text)
                }
            }
            // The link button likewise needs both an openUrl and an open callback.
            notice.openUrl?.let { url ->
                open?.let { open ->
                    ChiefButton({ open(url) }, ButtonKind.SECONDARY, true) {
                        ChiefText("Open link", ChiefType.uiStrong, Chief.colors.text)
                    }
                }
            }
            // Add and Open appear only for a notice about a connected tag with a next handler. Add
            // calls addCap without the tag, while Open passes the tag along.
            notice.connected?.let { tag ->
                next?.let { next ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        verticalAlignment = Alignment.Top
                    ) {
                        ChiefButton({
                            next.addCap()
                        }, ButtonKind.PRIMARY, true) {
                            ChiefText("Add", ChiefType.uiStrong, Chief.colors.text)
                        }
                        ChiefButton({ next.open(tag) }, ButtonKind.SECONDARY, true) {
                            ChiefText("Open", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }
            }
        }
        // The close control appears only when onDismiss is given. It is a touch-target-sized box
        // labelled "Dismiss" for accessibility, with its icon pinned top end.
        onDismiss?.let { dismiss ->
            Box(
                Modifier
                    .size(Tokens.Size.target)
                    .padding(start = 0.dp)
                    .clickable(role = Role.Button, onClick = dismiss)
                    .semantics { contentDescription = "Dismiss" },
                contentAlignment = Alignment.TopEnd
            ) {
                ChiefIconView(ChiefIcon.CLOSE, c.textSecondary, Tokens.Size.iconSmall)
            }
        }
    }
}

// -- KeyField ----------------------------------------------------------------

/** A labelled field with an optional note under it. */
@Composable
fun KeyField(
    label: String,
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
    uri: Boolean = false,
    password: Boolean = false,
    secret: Boolean = false,
    note: String? = null,
) {
    // A field is a login's password or a secret, never both.
    pre(!password || !secret) { "a login's password or a secret, not both" }
    // The label sits above the field, with the optional note under it.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1), horizontalAlignment = Alignment.Start) {
        ChiefText(label, ChiefType.uiStrong.at(14f), Chief.colors.text)
        // Secret fields go to ChiefSecretField, with the label and uri flag passed positionally.
        if (secret) {
            ChiefSecretField(
                value, onChange, placeholder, label,
                Modifier.fillMaxWidth(), uri, true
            )
        } else {
            // For the keyboard type, password wins over uri. So password and uri both true gives
            // Password, and uri alone gives Uri.
            ChiefField(
                value, onChange, placeholder,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                    keyboardType = if (password) KeyboardType.Password else if (uri) KeyboardType.Uri else KeyboardType.Text
                ),
                password = password,
                singleLine = true
            )
        }
        // The note is shown muted, and only when it is non-null.
        note?.let { ChiefText(it, ChiefType.small, Chief.colors.textMuted) }
    }
}

// -- the activity card -------------------------------------------------------

/** A spinner beside the words of the work in progress. */
@Composable
fun KeyWorkingView(words: String) {
    val c = Chief.colors
    // The row keeps at least the touch-target height, so the layout doesn't jump as the spinner
    // comes and goes.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = c.textSecondary, strokeWidth = 2.dp)
        ChiefText(words, ChiefType.small, c.textSecondary)
    }
}

/** The live Keys activity: the working view and the note it leaves behind. */
@Composable
fun ColumnScope.KeysActivity(
    model: KeysModel,
    next: KeyNoteNext? = null,
    open: (String) -> Unit,
) {
    val working = model.working
    val notice = model.notice
    // When there is neither work nor a notice, nothing is emitted, so no empty spaced column is
    // left behind.
    if (working == null && notice == null) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3), horizontalAlignment = Alignment.Start) {
        working?.let { KeyWorkingView(it) }
        notice?.let {
            // remember(model) keeps the same dismiss and fix lambdas while the model stays the
            // same; a new model gets fresh ones. Because open is always non-null here, the link
            // button shows whenever the notice carries a URL.
            KeyNoteView(
                it, open, onDismiss = remember(model) { { model.dismissNotice() } }, next = next,
                onFix = remember(model) { { target: FixKeyTarget -> model.launchFixWithAssistant(target) } },
            )
        }
    }
}

// -- brand logos --------------------------------------------------------------

/**
 * A brand logo parsed from SVG path data, or null when the path can't be read.
 */
fun logoVector(path: String, evenOdd: Boolean = false): ImageVector? {
    // An empty path is refused before it reaches the parser.
    pre(path.isNotEmpty()) { "a drawing" }
    // Only these two parse exceptions become null. Any other exception from the parser propagates
    // to the caller.
    val nodes = try {
        PathParser().parsePathString(path).toNodes()
    } catch (_: IllegalArgumentException) {
        return null
    } catch (_: IndexOutOfBoundsException) {
        // A path the parser can't read draws no logo rather than crashing.
        return null
    }
    // A path that parses to no nodes also returns null, so KeyGlyph falls back to letters.
    if (nodes.isEmpty()) return null
    // Filled black on a 24-point square; the caller tints it.
    return ImageVector.Builder(
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f
    ).addPath(
        pathData = nodes,
        pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
        fill = SolidColor(Color.Black)
    ).build()
}

// -- little parts -------------------------------------------------------------

fun rightNow(): Instant = Instant.now()
