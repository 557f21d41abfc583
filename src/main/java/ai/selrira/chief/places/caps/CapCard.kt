package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.time.Instant
import ai.selrira.chief.client.places.CapHandOver
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.delay
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.heightIn
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.theme.Eyebrow
import androidx.compose.foundation.shape.CircleShape
import ai.selrira.chief.guard.BoxWithConstraints
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.window.DialogProperties
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import ai.selrira.chief.theme.PillTone
import androidx.compose.foundation.layout.widthIn

// the QR panel's width on a phone.
// the room kept around the full-screen QR.
internal val QR_FULL_ROOM: Dp = 160.dp

// ═══════════════════════════════════════════════════════════════════
// the full-brightness effect — raise the screen inside a dialog and
// switch the status and navigation bars to dark icons; the brightness
// is restored on dispose.
// ═══════════════════════════════════════════════════════════════════
@Composable
fun FullBrightness() {
    val view = LocalView.current
    // keyed on the view, so a new view disposes the old override before the effect runs again.
    DisposableEffect(view) {
        // the window is null whenever this view is not hosted in a dialog.
        val window = (view.parent as? DialogWindowProvider)?.window
        // a missing window breaks the contract, but breaches the Boundary knows are tolerated.
        try {
            pre(window != null) { "FullBrightness needs a dialog window" }
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        // without a window the effect changes nothing, and its dispose does nothing either.
        if (window != null) {
            // attributes are read, changed and assigned back, because only the assignment applies
            // the change to the window.
            val params = window.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            window.attributes = params
            val insets = WindowCompat.getInsetsController(window, view)
            // light bar appearance is what gives the bars dark icons.
            insets.isAppearanceLightStatusBars = true
            insets.isAppearanceLightNavigationBars = true
        }
        onDispose {
            if (window != null) {
                val params = window.attributes
                // NONE hands brightness back to the user's setting; any earlier per-window
                // override is not kept.
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = params
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════
// a Cap use row: who-line, action text, detail, time-ago and the state
// pill; a hairline follows unless it is the last row.
// ═══════════════════════════════════════════════════════════════════
@Composable
fun CapUseRow(event: UseEvent, me: String?, last: Boolean, open: () -> Unit) {
    val C = Chief.colors
    val who = CapsWords.who(event, me)
    val verb = CapsWords.verb(event)
    val (state, stateTone) = CapsWords.outcome(event)
    // ago is null when the timestamp does not parse; the row then shows no time line.
    val ago = CapsTime.iso(event.at)?.let { CapsTime.past(it, Instant.now()) }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Opens Activity", role = Role.Button) { open() }
            // one spoken line for the whole row.
            .semantics {
                // with no time the spoken line keeps both dashes around an empty gap.
                contentDescription = "$who $verb—${ago.orEmpty()}—$state"
            }) {
        Row(Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s4), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.Top) {
            // the fixed 44dp avatar column keeps the text of every row starting at the same x.
            Box(Modifier.width(44.dp), contentAlignment = Alignment.TopStart) { CapsAvatars(event, me) }
            // weight(1f) takes all width left over, so the state pill always sits at the row's
            // end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(who) }
                        append(" $verb")
                    },
                    color = C.text,
                    style = ChiefType.body.at(15f).text,
                )
                CapsWords.detail(event)?.let {
                    ChiefText(it, type = ChiefType.small, color = C.textSecondary)
                }
                ago?.let {
                    ChiefText(it, type = ChiefType.mono.at(12f), color = C.textMuted)
                }
            }
            StatePill(state, stateTone)
        }
        // the hairline sits inside the clickable column, so it is part of the tap area.
        if (!last) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(C.line))
    }
}

// ═══════════════════════════════════════════════════════════════════
// the agent avatar: a rounded square ringed in the background colour,
// with the agent icon centred in it.
// ═══════════════════════════════════════════════════════════════════
@Composable
internal fun AgentSquare(size: Dp) {
    // the square is never smaller than 16dp.
    val side = Drawing.pre(size, 16.dp..Dp.Infinity) { "AgentSquare needs at least 16dp" }
    val C = Chief.colors
    // corners are 30% of the side, e.g. a 40dp square gets 12dp corners.
    val shape = RoundedCornerShape((0.3f * side.value).dp)
    Box(Modifier.size(side).background(C.subtle, shape).border(2.dp, C.bg, shape),
        contentAlignment = Alignment.Center) {
        // the icon is 60% of the side but never under 12dp; at the 16dp minimum 9.6dp is raised to
        // 12dp.
        ChiefIconView(ChiefIcon.AGENT, C.textSecondary, maxOf(12.dp, (side.value * 0.6f).dp))
    }
}

/**
 * One size shared by the loading box in CardCode.
 */
val QR_SIZE = Tokens.Size.qrPhone

/** A cap's card: its header, the code section for made caps, its side actions and its foot.
 *  A code that is no longer live never shows its QR. */
@Composable
fun CapCard(
    item: CapItem,
    handOver: CapsPart<CapHandOver>,
    list: List<UseEvent>?,
    note: String?,
    revoke: () -> Unit,
    remove: () -> Unit,
) {
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    val space = Tokens.Space
    Column(
        modifier = Modifier
            .fillMaxWidth() // open the card's full width
            .clip(shape) // soften the card's corners
            .background(c.surface) // fill the card with its surface
            .border(Tokens.Border.hairline, c.line, shape), // draw the card's hairline border
    ) {
        CardHead(item)
        Column(
            modifier = Modifier
                .fillMaxWidth() // open the card's full width
                .padding(start = space.s5, end = space.s5, bottom = space.s5), // gutters below the header
            verticalArrangement = Arrangement.spacedBy(space.s5),
        ) {
            // Only made caps get the code section, and only when handed over by link or no longer live.
            if (item.kind == CapItem.Kind.MADE && (item.byLink || !item.state.isLive())) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CardCode(item, handOver) }
            }
            // Side actions show for every cap, whatever its kind or state.
            CardSide(item, handOver, list, revoke, remove)
        }
        // The foot sits outside the padded column, so the s5 gutters do not apply to it.
        CardFoot(item, list, note)
    }
}

@Composable
fun CardCode(item: CapItem, handOver: CapsPart<CapHandOver>) {
    val c = Chief.colors

    // A spent code only says that it no longer works.
    if (!item.state.isLive()) {
        CapVoidTile(ChiefIcon.CLOSE, "This code no longer works.")
        return
    }

    when (handOver) {
        is CapsPart.Ready -> {
            // The cast expects the ready value to be a CapHandOver; any other type throws
            // ClassCastException here.
            val png = (handOver.ready as CapHandOver).qrPng
            if (png != null) QRTile(png, "QR code for ${item.title}", item.title)
            // Without a QR image the card points to the link instead.
            else CapVoidTile(ChiefIcon.QR, "Its QR code didn't come with its link. Copy the link instead.")
        }
        is CapsPart.Failed -> {
            CapVoidTile(ChiefIcon.ALERT, "Its link couldn't be read. ${handOver.error.message}")
        }
        else -> {
            // Any other hand-over state shows a spinner while the QR loads, in a box of QR_SIZE.
            Box(
                Modifier
                    .size(QR_SIZE)
                    .background(c.sunken, RoundedCornerShape(Tokens.Radius.sm))
                    .semantics { contentDescription = "Loading QR code" },
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), color = c.textSecondary, strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * A QR tile on the contact-card surfaces. When it carries a link, the tile is a button:
 * one tap opens the QR full screen with the link beneath it.
 */
@Composable
fun QRTile(
    png: ByteArray,
    label: String,
    link: String? = null,
    size: Dp = QR_SIZE,
) {
    // Preconditions: a label for screen readers, and a non-empty link when one is given.
    pre(label.isNotEmpty()) { "QR must carry a label for screen readers" }
    pre(link == null || link.isNotEmpty()) { "link is non-empty when present" }

    // Decoding reruns only when a different array arrives; ByteArray keys compare by reference, so
    // a new array with equal bytes decodes again. Bytes that don't decode give null, and the tile
    // then draws only its paper background.
    val image = remember(png) { BitmapFactory.decodeByteArray(png, 0, png.size)?.asImageBitmap() }
    // Saveable, so an open full-screen QR stays open across activity recreation.
    var full by rememberSaveable { mutableStateOf(false) }
    // Both are needed: a tile with a link but an undecodable image stays a plain, unclickable
    // tile.
    val interactive = link != null && image != null

    // `FilterQuality.None` keeps the downsampled QR crisp on its paper-colored tile.
    // Without a link or a decodable image → no click; otherwise a tap opens the full screen.
    val shape = RoundedCornerShape(Tokens.Radius.sm)
    Box(
        Modifier.size(size)
            .clip(shape)
            .background(Chief.colors.qrPaper, shape)
            .then(if (interactive) Modifier.clickable(onClick = { full = true },
                role = Role.Button, onClickLabel = "Show the code full screen") else Modifier)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Null here because the Box's semantics already carry the label, so it is announced only
        // once.
        if (image != null) Image(image, contentDescription = null, Modifier.fillMaxSize().padding(Tokens.Space.s3),
            contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
    }
    // Closing resets `full`; if the image or link later goes null, the overlay disappears even
    // while `full` is still true.
    if (full && image != null && link != null) QRFullScreen(image, link) { full = false }
}

/**
 * The avatar that leads the caps row. Agent-origin caps show the agent square; person caps
 * show the person's face. The viewer's own face comes from the shell account; anyone else's
 * picture is resolved through `LocalPeople.picture(person.id)` first, then the event's own,
 * because the `UseParty` carried on the event may lack the image.
 */
@Composable
fun CapsAvatars(event: UseEvent, viewerName: String?) {
    val person = event.person
    if (person == null) {
        // Agent-origin cap — the agent's avatar leads.
        AgentSquare(Tokens.Size.avatar)
        return
    }
    // The match is by case-insensitive title, not id; a null viewer name never matches, so no one
    // is treated as the viewer.
    val isYou = viewerName != null && person.title.equals(viewerName, ignoreCase = true)
    // Falls through to the people lookup when there is no shell account or it has no person.
    val shellFace = if (isYou) LocalShellAccount.current?.person?.face else null
    val face = shellFace ?: run {
        val people = LocalPeople.current
        // `picture` is called only for ids that `LocalPeople` knows. Both an unknown id and a null
        // result fall back to the event's own picture.
        val picture = people?.takeIf { it.knows(person.id) }?.picture(person.id) ?: person.picture
        FacePerson(name = person.title, picture = picture, isYou = isYou)
    }

    // With no agent on the event the plain person avatar is shown; otherwise the person's face is
    // drawn inside the agent mark.
    if (event.agent == null) {
        PersonAvatar(face.name, face.picture, face.isYou, Tokens.Size.avatar, address = face.address)
    } else {
        AgentFace(AgentMark.Icon(ChiefIcon.AGENT), face, Tokens.Size.avatar, Chief.colors.bg)
    }
}

/**
 * The copy-link button: secondary treatment, the link itself on the clipboard. After a copy it
 * reads "Copied" for two seconds.
 */
@Composable
fun CopyButton(link: String?, modifier: Modifier) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on `copied`, so the two-second reset starts when it turns true. A second tap while it
    // reads "Copied" leaves the key unchanged and doesn't restart the timer.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }
    ChiefButton(
        {
            // The button is already disabled when `link` is null; this return keeps the clipboard
            // untouched if a click still arrives.
            val text = link ?: return@ChiefButton
            clipboard.setText(AnnotatedString(text))
            copied = true
        },
        ButtonKind.SECONDARY,
        true,
        true,
        link != null,
        modifier,
    ) {
        ChiefIconView(
            if (copied) ChiefIcon.CHECK else ChiefIcon.COPY,
            LocalContentColor.current,
            Tokens.Size.iconSmall,
        )
        ButtonText(if (copied) "Copied" else "Copy link")
    }
}

@Composable
fun OpenButton(url: String, modifier: Modifier) {
    // CompositionLocals can only be read during composition, so the handler is captured here
    // rather than inside the click lambda.
    val handler = LocalUriHandler.current
    ChiefButton(
        { openLink(handler, url) },
        ButtonKind.SECONDARY,
        true,
        true,
        modifier = modifier,
    ) { Text("Open") }
}

@Composable
fun ShareButton(title: String, handed: CapHandOver, modifier: Modifier) {
    // The context is read during composition, because the click lambda runs outside it.
    val context = LocalContext.current
    ChiefButton(
        { shareHandOver(title, handed, context) },
        ButtonKind.SECONDARY,
        true,
        true,
        modifier = modifier,
    ) { Text("Share") }
}

/** A small-label / strong-value row, with an optional timer below. */
@Composable
fun CapFact(fact: CapFactValue) {
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.Top,
        ) {
            ChiefText(fact.label, ChiefType.Small, colors.textSecondary)
            // The weighted spacer takes all spare width, keeping the label at the start and
            // pushing the value to the end.
            Spacer(Modifier.weight(1f))
            // Values read end-aligned.
            ChiefText(
                fact.value,
                ChiefType.UiStrong.at(14f),
                colors.text,
                textAlign = TextAlign.End,
            )
        }
        // Time left, flagged as low below 0.125.
        fact.left?.let { left ->
            CapTimer(left, left < 0.125)
        }
    }
}

@Composable
fun CapVoidTile(icon: ChiefIcon, words: String) {
    val colors = Chief.colors
    // The icon and words are centred as one group inside a fixed square.
    Column(
        modifier = Modifier
            .size(QR_SIZE)
            .background(colors.sunken, RoundedCornerShape(Tokens.Radius.sm))
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChiefIconView(icon, colors.textMuted, size = Tokens.Size.iconLarge)
        ChiefText(
            words,
            ChiefType.Small,
            colors.textMuted,
            textAlign = TextAlign.Center,
        )
    }
}

/** Makes a toned note row: an icon in the tone's colour beside the words. */
@Composable
fun CapsNote(tone: NoteTone, words: String) {
    // Blank words fail this precondition, so an empty note is never drawn.
    pre(words.isNotBlank()) { "note words must not be blank" }
    val colors = Chief.colors
    val (fg, bg) = when (tone) {
        NoteTone.SUCCESS -> colors.success to colors.successSoft
        NoteTone.WARNING -> colors.warning to colors.warningSoft
        NoteTone.DANGER -> colors.danger to colors.dangerSoft
        NoteTone.INFO -> colors.info to colors.infoSoft
    }
    val icon = when (tone) {
        NoteTone.SUCCESS -> ChiefIcon.CHECK
        // WARNING and DANGER share the alert icon, so only the colour tells them apart.
        NoteTone.WARNING, NoteTone.DANGER -> ChiefIcon.ALERT
        NoteTone.INFO -> ChiefIcon.INFO
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(Tokens.Radius.md))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The 1dp top inset, with the row aligned to the top, lines the 18dp icon up with the
        // first line of text.
        ChiefIconView(icon, fg, 18.dp, modifier = Modifier.padding(top = 1.dp))
        ChiefText(
            words,
            ChiefType.small,
            colors.text,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Makes a reading line: a small spinner beside the words. */
@Composable
fun CapsReading(words: String) {
    val colors = Chief.colors
    // The 64dp minimum height holds even when the words are short.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = colors.textSecondary,
            strokeWidth = 2.dp,
        )
        ChiefText(words, ChiefType.small, colors.textSecondary)
    }
}

/** Makes the card foot; made capabilities show their holder. */
@Composable
fun CardFoot(item: CapItem, provenance: List<UseEvent>?, words: String?) {
    val colors = Chief.colors
    // Only MADE items look up a holder, and a null provenance counts as empty; any other case
    // leaves holder null and falls back to an icon.
    val holder = if (item.kind == CapItem.Kind.MADE) CapsModel.holder(provenance.orEmpty()) else null
    Column(Modifier.fillMaxWidth().background(colors.subtle)) {
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Tokens.Space.s5, vertical = Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (holder != null) {
                CapsAvatars(holder, words)
            } else {
                // HELD shows a link icon; every other kind, including a MADE item whose holder
                // came back null, shows a person icon.
                ChiefIconView(
                    when (item.kind) { CapItem.Kind.HELD -> ChiefIcon.LINK; else -> ChiefIcon.PERSON },
                    colors.textMuted, 18.dp,
                )
            }
            // The weight gives the text the rest of the row's width, so it wraps to at most two
            // lines.
            ChiefText(
                footWords(item, holder, words),
                ChiefType.small,
                colors.textSecondary,
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
        }
    }
}

/** The header: kind, state pill, title, and who made it or what it is for. */
@Composable
fun CardHead(item: CapItem) {
    val c = Chief.colors
    val maker = when (item.kind) {
        // A made cap with no goal gives null, so the header shows no second line.
        CapItem.Kind.MADE -> item.goal?.let { "The goal: $it" }
        CapItem.Kind.HELD -> "Someone else made it; Chief keeps its link for you."
    }
    Column(
        Modifier.fillMaxWidth().padding(Tokens.Space.s5),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically) {
            Eyebrow(if (item.kind == CapItem.Kind.HELD) "Held cap" else "Cap")
            // A state with no card badge leaves the eyebrow alone on this row.
            item.state.cardBadge?.let { StatePill(it.first, it.second) }
        }
        ChiefText(item.title, ChiefType.heading.at(24f), c.text)
        maker?.let { ChiefText(it, ChiefType.small.at(15f), c.textSecondary) }
    }
}

/**
 * The side of the card: its facts, what it can do, who it is for, and its actions.
 */
@Composable
fun CardSide(
    item: CapItem,
    part: CapsPart<CapHandOver>,
    people: List<UseEvent>?,
    onSend: () -> Unit,
    onRevokeAll: () -> Unit,
) {
    val c = Chief.colors
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
    ) {
        // The cap's facts, as of now.
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
            // The clock is read only when this recomposes, so time-based facts keep their values
            // until something else redraws the card.
            facts(item, people, Instant.now()).forEach { CapFact(it) }
        }

        // What the cap can do; nothing renders when it has no abilities.
        if (item.abilities.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item.abilities.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ChiefIconView(
                            row.icon,
                            tint = c.accentText,
                            size = 18.dp,
                            modifier = Modifier.padding(top = 1.dp),
                        )
                        // An ability that changes something gets the suffix appended to its own
                        // text.
                        ChiefText(
                            row.text + if (row.changes) " · changes something" else "",
                            ChiefType.small.at(14.5f),
                            c.text,
                        )
                    }
                }
            }
        }

        // Who it is given to, while it is live.
        if (item.givenTo.isNotEmpty() && item.state.isLive()) {
            // Several recipients are joined with semicolons, so two read "For A; B".
            ChiefText("For ${item.givenTo.joinToString("; ")}",
                ChiefType.small.at(14.5f), c.textSecondary)
        }

        CardActions(item, part, onSend, onRevokeAll)
    }
}

/** The draining-battery strip; the reading is a 0..1 fraction. */
@Composable
fun CapTimer(fraction: Double, expired: Boolean) {
    // A reading outside 0..1 fails here instead of drawing a fill that is wider than the strip or
    // has negative width.
    pre(fraction in 0.0..1.0) { "CapTimer takes a 0..1 reading." }
    val c = Chief.colors
    Canvas(
        Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
    ) {
        // Redrawn when the palette changes, so it always uses the current colors.
        drawRect(c.textSecondary.copy(alpha = 0.2f))
        // The fill is the strip width times the fraction, so 0.25 on a 200 px strip fills 50 px
        // from the left. An expired timer keeps its fill but draws it in the secondary color.
        drawRect(
            if (expired) c.textSecondary else c.accentText,
            size = size.copy(width = size.width * fraction.toFloat()),
        )
    }
}

/**
 * left should lie in 0..1, since the filled width is left times the track width.
 */
fun DrawScope.drawCapTimerBars(palette: Palette, gone: Boolean, left: Double) {
    val w = size.width

    // The track, then the share left, in the warning or the success colour.
    drawRect(color = palette.sunken)
    drawRect(
        color = if (gone) palette.warning else palette.success,
        size = Size(width = left.toFloat() * w, height = size.height),
    )

    // Eleven notches split the track into twelve.
    val notches = 12
    // Each notch ends on a twelfth boundary. At a width of 240 the boundaries fall at 20, 40 and
    // on to 220, and each 2dp notch is drawn just left of one.
    for (i in 1 until notches) {
        drawRect(
            color = palette.surface,
            topLeft = Offset(x = w * i / notches - 2.dp.toPx(), y = 0f),
            size = Size(width = 2.dp.toPx(), height = size.height),
        )
    }
}

private fun SemanticsPropertyReceiver.readingCodeSemantics() {
    contentDescription = "Reading its QR code"
}

internal fun qrTileSubtitle() = "a QR code says what it is"

internal fun qrTileFullScreenSubtitle() = "a code shown full screen names what it is for"

internal fun qrTileOpenState() = mutableStateOf(false)

internal fun qrTileOpen(state: MutableState<Boolean>) {
    state.value = true
}

internal fun qrTileDescription(title: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = title
}

internal fun qrTileClose(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The code, alone and large, at full brightness. A single tap takes it away.
 */
@Composable
fun QRFullScreen(bitmap: ImageBitmap, title: String, onClose: () -> Unit) {
    val status = remember { { "a code shown full screen names what it is for" } }
    // The title must not be empty, since the screen is announced by it.
    pre(title.isNotEmpty(), status)

    // The dialog drops the platform width and window insets, so it covers the whole screen.
    // systemBarsPadding then keeps the content clear of the bars.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        FullBrightness()
        val paper = Chief.colors.qrPaper
        val ink = Chief.colors.qrInk
        val overlay =
            Modifier
                .fillMaxSize()
                .background(paper)
                .systemBarsPadding()
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Close the code",
                    onClick = onClose,
                )
        // Keyed on title, so a new title rebuilds the description.
        val describeScreen: SemanticsPropertyReceiver.() -> Unit =
            remember(title) { { contentDescription = "The QR code for " + title + ", full screen" } }
        BoxWithConstraints(modifier = overlay.semantics(properties = describeScreen)) { QRFullScreenContent(onClose, bitmap, title, ink) }
    }
}

internal fun fullBrightnessNote() = "full brightness is asked for from inside a dialog"

internal fun capTimerSubtitle() = "a share of its time"

/**
 * The plain facts about a cap item, as rows.
 */
internal fun facts(item: CapItem, all: List<UseEvent>?, now: Instant): List<CapFactValue> {
    val rows = mutableListOf<CapFactValue>()

    // Held items show only when and where they were kept, with no expiry or turns. The Used row
    // below still applies to every kind.
    if (item.kind == CapItem.Kind.HELD) {
        item.keptAt?.let { rows += CapFactValue("Kept", CapsTime.moment(it)) }
        item.who?.let { rows += CapFactValue("Points at", it) }
    } else {
        when (item.state) {
            CapState.REVOKED -> rows += CapFactValue("Revoked", "Its link no longer works")
            CapState.EXPIRED ->
                rows += CapFactValue("Expired", item.expiresAt?.let(CapsTime::moment) ?: "Its time is up")

            else -> {
                val end = item.expiresAt
                if (end != null) {
                    // A null list is read as empty, so madeAt sees no items.
                    val issued = CapsModel.madeAt(all.orEmpty())
                    // left is a share of the span from issue to expiry, so it needs both ends.
                    val left =
                        if (issued != null && end.isAfter(issued)) {
                            (
                                java.time.Duration
                                    .between(now, end)
                                    .seconds.toDouble() /
                                    java.time.Duration
                                        .between(issued, end)
                                        .seconds.toDouble()
                            ).coerceIn(0.0, 1.0)
                        } else {
                            // With no issue time, or an issue time not before expiry, the row
                            // carries no share.
                            null
                        }
                    // The bar share is seconds to expiry over seconds from issue to expiry,
                    // clamped to 0..1. For example, issued at 0s, ending at 100s and read at 25s
                    // gives 75/100 = 0.75; reading after the end gives 0.
                    rows += CapFactValue("Expires", CapsTime.ahead(end, now), left = left)
                } else {
                    val forever = if (item.kind == CapItem.Kind.MADE) "Never; until you revoke it" else "No expiry"
                    rows += CapFactValue("Expires", forever)
                }

                item.turnsLeft?.let { rows += CapFactValue("Turns", "${CapsWords.count(it.toInt(), "turn")} left") }
            }
        }
    }

    // Zero uses reads "Not yet" instead of a count.
    item.uses?.let { u ->
        rows += CapFactValue("Used", if (u.toInt() == 0) "Not yet" else CapsWords.count(u.toInt(), "time"))
    }
    return rows
}

/** The card's bottom actions. A live made pass that was not handed out by link gets only the
 *  revoke button; otherwise copy, a second action and the danger action sit in one row when
 *  there is room, and the danger action drops below the other two when there is not. */
@Composable
fun CardActions(item: CapItem, part: CapsPart<CapHandOver>, revoke: () -> Unit, remove: () -> Unit) {
    val made = item.kind == CapItem.Kind.MADE && item.state.isLive()
    val held = item.kind == CapItem.Kind.HELD
    // Made passes that are no longer live, and any other kind, get no actions at all.
    if (!made && !held) return

    val handed = part.value
    // A made pass takes its link from the part's hand-over, which may be null; a held pass uses
    // its own link.
    val link = if (made) handed?.url else item.link

    if (made && !item.byLink) {
        ChiefButton(revoke, ButtonKind.DANGER, true, true) {
            Text("Take the pass back")
        }
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 360 dp the three weighted buttons would be too narrow, so the danger action moves
        // to its own line.
        val wide = maxWidth >= 360.dp
        val second: @Composable (Modifier) -> Unit = { modifier ->
            if (made) { if (handed != null) ShareButton(item.title, handed, modifier) } else item.link?.let { OpenButton(it, modifier) }
        }
        val danger: @Composable (Modifier) -> Unit = { modifier ->
            if (made) {
                ChiefButton(revoke, ButtonKind.DANGER, modifier = modifier) {
                    Text("Take back")
                }
            } else {
                ChiefButton(remove, ButtonKind.DANGER, modifier = modifier) { Text("Done") }
            }
        }
        if (wide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top
            ) {
                CopyButton(link, Modifier.weight(1f))
                second(Modifier.weight(1f))
                danger(Modifier.weight(1f))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                    verticalAlignment = Alignment.Top
                ) {
                    CopyButton(link, Modifier.weight(1f))
                    second(Modifier.weight(1f))
                }
                // Stacked under the pair, at full width.
                danger(Modifier.fillMaxWidth())
            }
        }
    }
}

/** Puts a non-empty link on the clipboard and marks the button as copied. */
internal fun copyLink(link: String?, manager: ClipboardManager, copied: MutableState<Boolean>) {
    // A null or empty link leaves both the clipboard and the copied flag untouched.
    if (!link.isNullOrEmpty()) {
        manager.setText(AnnotatedString(link))
        copied.value = true
    }
}

/** Opens the system share sheet with the hand-over's prompt and link. */
internal fun shareHandOver(subject: String, over: CapHandOver, context: Context) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, listOfNotNull(over.prompt, over.url).joinToString("\n\n"))
    // Starting the chooser can throw ActivityNotFoundException, and catching it keeps a failed
    // share from crashing the card.
    try {
        context.startActivity(Intent.createChooser(send, subject))
    } catch (e: ActivityNotFoundException) {
        // No app can take the share; nothing to do.
    }
}

internal fun openLink(handler: UriHandler, link: String) {
    handler.openUri(link)
}

internal fun footWords(item: CapItem, lastUse: UseEvent?, kept: String?): String {
    val now = Instant.now()
    // A recorded use wins over the kind-based text.
    return if (lastUse != null) {
        // If the use time does not parse, the "used … ago" part is left off.
        val ago = CapsTime.iso(lastUse.at)?.let { " · used ${CapsTime.past(it, now).lowercase()}" } ?: ""
        "Held by ${CapsWords.who(lastUse, kept)}$ago"
    } else when (item.kind) {
        CapItem.Kind.MADE -> {
            // A null count and a count of zero both read "not used yet".
            val used = item.uses?.toInt()?.let { n -> if (n == 0) "not used yet" else "used ${CapsWords.count(n, "time")}" } ?: "not used yet"
            // A named recipient wins over the maker, and a missing maker reads as "you".
            listOf(item.who?.let { "For $it" } ?: ("Made by ${item.madeBy ?: "you"}"), used).joinToString(" · ")
        }
        CapItem.Kind.HELD -> "Kept by you${item.keptAt?.let { " on ${CapsTime.day(it)}" } ?: ""}"
    }
}

internal fun useRowClick(onClick: () -> Unit) {
    onClick()
}

/** Reads a use row as one line: who, then the optional detail, then when. */
internal fun SemanticsPropertyReceiver.useRowDescription(lead: String, who: String, extra: String?, ago: String) {
    contentDescription = "$lead $who${extra?.let { ", $it" } ?: ""}, $ago"
}

internal fun agentSquareSizeMessage(): String = "an agent's square is at least 16 points"

internal fun capsNoteMessage(): String = "a note says something"

/**
 * Asks before one of three destructive cap actions. While acting is true, every way out of the
 * dialog and both buttons are blocked.
 */
@Composable
fun CapsConfirmDialog(
    confirmation: CapsModel.Confirmation,
    acting: Boolean,
    confirm: () -> Unit,
    cancel: () -> Unit,
) {
    val colors = Chief.colors
    // There is no else branch, so each Confirmation kind needs its own title, message and button
    // label here. An address without a title is shown by its name.
    val (title, message, action) = when (confirmation) {
        is CapsModel.Confirmation.Revoke -> Triple(
            "Revoke “${confirmation.item.title}”?",
            "Whoever holds it loses it on their next request, and caps that call it end too. To share it again, ask Chief for a new cap.",
            "Revoke",
        )
        is CapsModel.Confirmation.Unpublish -> Triple(
            "Unpublish ${confirmation.address.title ?: confirmation.address.name}?",
            "${confirmation.address.address} stops answering at once. The cap itself keeps working for whoever holds its link.",
            "Unpublish",
        )
        is CapsModel.Confirmation.RemoveHeld -> Triple(
            "Stop keeping “${confirmation.item.title}”?",
            "Chief forgets its link, and your agents can no longer use it. The cap stays its maker's; ask them for it again if you need it.",
            "Stop keeping",
        )
    }
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    // The dialog can't be dismissed while the action is running.
    Dialog(
        onDismissRequest = { if (!acting) cancel() },
        properties = DialogProperties(
            dismissOnBackPress = !acting,
            dismissOnClickOutside = !acting,
        ),
    ) {
        // widthIn comes before fillMaxWidth, so the card fills narrow screens but stops at 440dp.
        // Background comes before padding, so the surface covers the inset.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .background(colors.surface, shape)
                .border(Tokens.Border.hairline, colors.line, shape)
                .padding(Tokens.Space.S6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S4),
        ) {
            ChiefText(title, ChiefType.heading, colors.text)
            ChiefText(message, ChiefType.body, colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3)) {
                // Disabled while acting, matching the blocked back press and outside click.
                ChiefButton(
                    onClick = cancel,
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                    enabled = !acting,
                    modifier = Modifier.weight(1f),
                ) { ChiefText("Cancel", ChiefType.body, Chief.colors.text) }
                // Disabled while acting, so a second tap can't run the action twice. The dimmed
                // label shows the action is running.
                ChiefButton(
                    onClick = confirm,
                    kind = ButtonKind.DANGER,
                    fullWidth = true,
                    enabled = !acting,
                    modifier = Modifier.weight(1f),
                ) { ChiefText(action, ChiefType.body, if (acting) colors.textSecondary else colors.text) }
            }
        }
    }
}

/**
 * True only for OK. Every other tone gives false.
 */
fun PillTone.isOk(): Boolean = this == PillTone.OK
