package ai.selrira.chief.theme

import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.PictureStore
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics

import androidx.compose.animation.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.interaction.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*

import java.util.Locale

/*
 * Components — the small parts every screen is made of.
 */

/** The store avatar photos are loaded from; absent (null) in previews and fixtures. */
val LocalPictureStore = staticCompositionLocalOf<PictureStore?> { null }

/** What is known about each agent, by id. */
val LocalAgentFacts = compositionLocalOf<Map<String, AgentFacts>> { emptyMap() }

/* ------------------------------------------------------------------ ChiefText */

/** Text in one of the Chief type styles; an upper-case style is upper-cased here,
 *  and `onOverflow` hears whether the text was cut. */
@Composable
fun ChiefText(
    text: String,
    style: TypeStyle? = null,
    color: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    onOverflow: ((Boolean) -> Unit)? = null,
    textAlign: TextAlign? = null,
    type: TypeStyle? = style,
) {
    // The root locale keeps the upper-casing the same whatever language the device is set to.
    val shown = if (type?.upper == true) text.uppercase(Locale.ROOT) else text
    // This reports on every layout, so the callback can hear false after true when the space
    // grows.
    Text(
        text = shown,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        onTextLayout = { layout -> onOverflow?.invoke(layout.hasVisualOverflow) },
        // Without a style the text takes the one around it, as inside a button.
        style = type?.text ?: LocalTextStyle.current,
    )
}

/* ------------------------------------------------------------------ ChiefButton */

/** What a button does to the page: the one main step, a second choice, a quiet aside, a loss. */
enum class ButtonKind { PRIMARY, SECONDARY, QUIET, DANGER, GHOST }

/** The one button: its kind sets ink, fill and edge; a press darkens and shrinks it
 *  slightly, and a disabled button fades. */
@Composable
fun ChiefButton(
    onClick: () -> Unit,
    kind: ButtonKind = ButtonKind.PRIMARY,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = Chief.colors
    // The same source feeds the clickable and the pressed state. With the indication turned off,
    // the press look comes only from the darker ground and the 0.98 scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(if (compact) 8.dp else Tokens.Radius.md)
    val ink = when (kind) {
        ButtonKind.PRIMARY -> colors.onAccent
        ButtonKind.SECONDARY -> colors.text
        ButtonKind.QUIET, ButtonKind.GHOST -> colors.textSecondary
        ButtonKind.DANGER -> colors.danger
    }
    val ground = when (kind) {
        ButtonKind.PRIMARY -> if (pressed) colors.accentHover else colors.accent
        ButtonKind.SECONDARY -> if (pressed) colors.subtle else colors.surface
        // Quiet and danger buttons have no fill until pressed.
        ButtonKind.QUIET, ButtonKind.DANGER, ButtonKind.GHOST -> if (pressed) colors.subtle else Color.Transparent
    }
    val edge = when (kind) {
        ButtonKind.SECONDARY -> BorderStroke(Tokens.Border.hairline, colors.lineStrong)
        // The danger edge is the danger colour at 35% alpha.
        ButtonKind.DANGER -> BorderStroke(Tokens.Border.hairline, colors.danger.copy(alpha = 0.35f))
        else -> null
    }
    val type = if (compact) ChiefType.compact
        else if (kind == ButtonKind.QUIET) ChiefType.ui else ChiefType.uiStrong
    // The touch target stays full size even where the drawn button is smaller.
    Box(
        modifier.heightIn(min = Tokens.Size.target)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Scale and alpha come before the background and border, so the fill and edge shrink and
        // fade together with the content. Padding is last, so it sits inside the fill.
        Row(
            Modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
                .heightIn(min = if (compact) Tokens.Size.controlSmall else Tokens.Size.control)
                .scale(if (pressed) 0.98f else 1f)
                .alpha(if (!enabled) 0.45f else 1f)
                .background(ground, shape)
                .then(if (edge != null) Modifier.border(edge, shape) else Modifier)
                .padding(horizontal = if (compact) Tokens.Space.s3 else Tokens.Space.s4),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Content receives ink and type through locals, so ButtonText and icons inside need no
            // colour or style of their own.
            CompositionLocalProvider(
                LocalContentColor provides ink,
                LocalTextStyle provides type.text,
            ) {
                content()
            }
        }
    }
}

/** A button names what it does, or it is not a button: a control that does
 * nothing and says nothing is the one state the contract forbids. */
@Composable
fun ButtonText(text: String) {
    // The text must not be empty.
    pre(text.isNotEmpty()) { "a button says what it does" }
    Text(text = text, maxLines = 1,
        overflow = TextOverflow.Ellipsis)
}

/* ------------------------------------------------------------------ CountBadge */

/** A badge waits on you (accent) or only counts what is new (quiet). */
enum class CountTone { WAITING, NEW }

/** A count earns a badge only when there is something to do — zero badges
 * nothing, because a badge that is always there is decoration. */
@Composable
fun CountBadge(
    count: Int,
    tone: CountTone,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    plus: Boolean = false,
) {
    // Callers must not render a badge for zero or a negative count.
    pre(count > 0) { "a count shows only when there is something to count" }
    val chief = Chief.colors
    // The minimum size makes a one-digit label a circle; the side padding widens longer labels
    // into a pill.
    val size = if (compact) 16.dp else 20.dp
    // Anything over 99 reads "99+" even when plus is set. For example, 100 gives "99+", and 5 with
    // plus gives "5+".
    val label = when {
        count > 99 -> "99+"
        plus -> "$count+"
        else -> "$count"
    }
    Box(
        modifier
            .defaultMinSize(minWidth = size, minHeight = size)
            .background(
                if (tone == CountTone.WAITING) chief.accent else chief.sunken,
                CircleShape,
            )
            .padding(horizontal = if (compact) 4.dp else 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (tone == CountTone.WAITING) chief.onAccent else chief.textSecondary,
            style = ChiefType.count.text,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/* ------------------------------------------------------------------ StatePill */

/** The tone a state pill is said in. */
enum class PillTone { OK, WAITING, WARN, BAD, INFO, PLAIN }

/** A small pill that says a run's state in words — the same pill every surface
 *  uses, so Working is Working everywhere. A `live` state pulses. */
@Composable
fun StatePill(text: String, tone: PillTone, live: Boolean = false) {
    pre(text.isNotEmpty()) { "a state is said in words" }
    val chief = Chief.colors
    val (fg, bg) = when (tone) {
        PillTone.OK  -> chief.success to chief.successSoft
        PillTone.WAITING  -> chief.accentText to chief.accentSoft
        PillTone.WARN  -> chief.warning to chief.warningSoft
        PillTone.BAD -> chief.danger to chief.dangerSoft
        PillTone.INFO   -> chief.info to chief.infoSoft
        PillTone.PLAIN  -> chief.textSecondary to chief.subtle
    }
    // The 6dp dot pulses while the state is live.
    Row(
        Modifier.heightIn(min = 22.dp)
            .background(bg, RoundedCornerShape(Tokens.Radius.sm))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pulse state is created even when live is false, which keeps the calls the same
        // across recompositions.
        val breathe = rememberPulse(live)
        Box(Modifier.size(6.dp).livePulse(fg, breathe).background(fg, CircleShape))
        ChiefText(text, ChiefType.label, fg)
    }
}

/* ------------------------------------------------------------------ Eyebrow */

/** A small muted label over a section, read as a heading. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    pre(text.isNotEmpty()) { "a label has words" }
    // Marked as a heading so screen readers can jump between sections.
    ChiefText(text, ChiefType.label, Chief.colors.textMuted, modifier.semantics { heading() })
}

/* ------------------------------------------------------------------ Glyph */

/** A small symbol in a soft plate: the mark of a mission, or of the one thing
 * on this screen that is asking for you. */
@Composable
fun Glyph(icon: ChiefIcon, accent: Boolean = false, size: Dp = 40.dp) {
    // The size must lie in 32 to 64dp; drawn is the size that passed the check.
    val drawn = Drawing.pre(size, 32.dp..64.dp) { "a glyph is 32 to 64 points" }
    val chief = Chief.colors
    // Only sizes above 48dp get the larger corner and the large icon. EmptyState's 52dp plate is
    // one of these.
    val hero = drawn > 48.dp    // small well + regular mark, big well + hero mark
    Box(
        Modifier
            .size(drawn)
            .background(
                if (accent) chief.accentSoft else chief.subtle,
                RoundedCornerShape(if (hero) 16.dp else Tokens.Radius.md),
            ),
        contentAlignment = Alignment.Center,
    ) {
        ChiefIconView(
            icon,
            if (accent) chief.accentText else chief.textSecondary,
            if (hero) Tokens.Size.iconLarge else Tokens.Size.icon,
        )
    }
}

/* ------------------------------------------------------------------ EmptyState */

/** An empty state says what will be here, and how it gets here — never a naked "empty".
 * A place with nothing in it still tells you it will. */
@Composable
fun EmptyState(
    icon: ChiefIcon,
    title: String,
    message: String,
    accent: Boolean = false,
    action: EmptyAction? = null,
    modifier: Modifier = Modifier,
) {
    // Both the title and the message must be non-empty.
    pre(title.isNotEmpty() && message.isNotEmpty()) { "an empty state says what will be here and how it gets there" }
    val colors = Chief.colors
    val space = Tokens.Space
    // A dashed edge drawn behind the content.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        val edge = colors.lineStrong
        val radius = Tokens.Radius.lg
        val width = Tokens.Border.strong
        // Declared first, the canvas draws behind the column. matchParentSize takes the box's size
        // once the column has been measured. The dash is 6dp on and 5dp off.
        Canvas(Modifier.matchParentSize()) {
            drawRoundRect(
                color = edge,
                cornerRadius = CornerRadius(radius.toPx()),
                style = Stroke(
                    width = width.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
                ),
            )
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = space.s5, vertical = space.s8),
            verticalArrangement = Arrangement.spacedBy(space.s3),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Glyph(icon, accent = accent, size = 52.dp)
            ChiefText(title, ChiefType.heading, colors.text,
                Modifier.semantics { heading() }, textAlign = TextAlign.Center)
            ChiefText(message, ChiefType.body, colors.textSecondary,
                Modifier.widthIn(max = 384.dp), textAlign = TextAlign.Center)
            if (action != null) {
                // The action is always a compact button.
                ChiefButton(
                    onClick = action.perform,
                    kind = action.kind,
                    compact = true,
                    modifier = Modifier.padding(top = Tokens.Space.s2),
                ) {
                    action.icon?.let { symbol ->
                        ChiefIconView(symbol, LocalContentColor.current, Tokens.Size.iconSmall)
                    }
                    ButtonText(action.title)
                }
            }
        }
    }
}

/* ------------------------------------------------------------------ Avatars */

/** A person's round plate: their initials, with their photo over them where there is one. */
@Composable
fun PersonAvatar(
    name: String,
    picture: Picture?,
    isYou: Boolean = false,
    size: Dp = Tokens.Size.avatar,
    modifier: Modifier = Modifier,
    address: String? = null,
) {
    val drawn = Drawing.pre(size, 12.dp..96.dp) { "an avatar is 12 to 96 points" }
    val chief = Chief.colors
    // The initials are worked out again only when the name or the address changes.
    val initials = remember(name, address) { Monogram.of(name, address) }
    // The photo is decoded at the plate's pixel size, at least one pixel.
    val density = LocalDensity.current
    // A 40dp plate at density 2.75 decodes at 110 pixels. The floor of one keeps AvatarPhoto's
    // precondition true for any density.
    val pixels = with(density) { drawn.roundToPx() }.coerceAtLeast(1)
    Box(
        modifier
            .size(drawn)
            .clip(CircleShape)
            .background(if (isYou) chief.accentSoft else chief.sunken)
            .clearAndSetSemantics { },   // decorative: the plate says nothing to a screen reader
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = if (isYou) chief.accentText else chief.textSecondary,
            style = ChiefType.uiStrong.text.copy(
                fontSize = (0.38f * drawn.value).sp, lineHeight = (drawn.value * 0.46f).sp),
            maxLines = 1,
        )
        // The photo paints over the initials and leaves them to show where there is none.
        picture?.let { AvatarPhoto(it, pixels, chief.text) }
    }
}

/** The person's photo over the plate. A photo already cached shows at once; one
 * that has to load eases in (or snaps in when animations are off). */
@Composable
fun AvatarPhoto(picture: Picture, pixels: Int, ink: Color) {
    pre(pixels > 0) { "a drawn size" }
    // Without a store (a preview, a fixture) the plate shows only its initials.
    val store = LocalPictureStore.current ?: return
    val motion = rememberAnimationsOn()
    // The synchronous cache lookup decides both the first frame and whether a load happens.
    // Changing the store, the picture or the pixel size starts over.
    val bitmap = remember(store, picture, pixels) { store.cached(picture, pixels) }
    val drawn = remember(store, picture, pixels) { mutableStateOf(bitmap) }
    // A cached photo starts fully shown; one that has to load starts invisible and is faded in.
    val shown = remember(store, picture, pixels) { Animatable(if (bitmap != null) 1f else 0f) }
    LaunchedEffect(store, picture, pixels) {
        // A cached bitmap needs no load and no fade.
        if (drawn.value != null) return@LaunchedEffect   // already there; nothing to ease to
        // If nothing loads, drawn stays null and the plate keeps showing its initials.
        val loaded = store.load(picture, pixels) ?: return@LaunchedEffect
        drawn.value = loaded
        if (motion) shown.animateTo(1f, tween(120, easing = Tokens.Motion.standard))
        else shown.snapTo(1f)
    }
    // Nothing is drawn until a bitmap exists, so the initials underneath stay visible.
    val image = drawn.value ?: return
    // The conversion is kept per bitmap rather than redone on every recomposition.
    val painted = remember(image) { image.asImageBitmap() }
    // A one-pixel edge in a faint ink colour, so a white photo keeps its edge.
    val hairline = with(LocalDensity.current) { 1.toDp() }
    // The alpha is read inside the graphicsLayer block, so each frame of the fade redraws the
    // layer without recomposing this function.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = shown.value }) {
        Image(
            bitmap = painted,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Box(Modifier.fillMaxSize()
            .border(hairline, ink.copy(alpha = 0.08f), CircleShape))
    }
}

/** Your own avatar as a button that changes your photo. */
@Composable
fun YourPhotoButton(
    you: FacePerson,
    size: Dp,
    change: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Callers must pass the current person; any other person fails the precondition.
    pre(you.isYou) { "only your own circle changes your photo" }
    // PersonAvatar clears its own semantics, so this description is the only thing a screen reader
    // hears. The minimum size keeps the full touch target around small avatars.
    Box(
        modifier.sizeIn(minWidth = Tokens.Size.target, minHeight = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = change)
            .semantics { contentDescription = "Your photo. Change photo" },
        contentAlignment = Alignment.Center,
    ) {
        PersonAvatar(you.name, you.picture, isYou = true, size = size, address = you.address)
    }
}

/** An agent's square with its owner's avatar as a small badge hanging off the
 *  bottom-end corner, ringed in `ring`. */
@Composable
fun AgentFace(
    agent: AgentMark,
    owner: FacePerson,
    size: Dp = Tokens.Size.avatar,
    ring: Color = Chief.colors.surface,
    modifier: Modifier = Modifier,
) {
    val drawn = Drawing.pre(size, 16.dp..96.dp) { "an agent's face is 16 to 96 points" }
    val badge = with(Drawing) {
        // The badge is half the face but never under 12dp. A 40dp face gets a 20dp badge and a
        // 16dp face gets 12dp. The 96dp ceiling on the face keeps the badge at or under 48dp.
        ensures(maxOf(drawn * 0.5f, 12.dp), 12.dp..48.dp) { "an agent's badge is 12 to 48 points" }
    }
    val gap = 2.dp
    // Room is kept at the end and bottom for the part of the badge that hangs outside.
    val hang = 0.5f * badge + gap
    Box(
        modifier.padding(end = hang, bottom = hang).clearAndSetSemantics { },
    ) {
        AgentSquareMark(agent, drawn)
        // The ring is the badge plus a 2dp gap on each side and is shifted by half its own size,
        // so its centre sits on the square's corner. For example, a 20dp badge gives a 24dp ring
        // shifted 12dp.
        Box(
            Modifier.align(Alignment.BottomEnd)
                .offset(hang, hang)
                .size(gap * 2 + badge)
                .background(ring, CircleShape)
                .padding(gap),
            contentAlignment = Alignment.Center,
        ) {
            // The third positional argument is isYou.
            PersonAvatar(owner.name, owner.picture, owner.isYou, badge, address = owner.address)
        }
    }
}

/** The square an agent meets you with: an own agent is its face (or monogram) over
 *  a ground hue; the other marks sit on the info colours. */
@Composable
fun AgentSquareMark(agent: AgentMark, size: Dp) {
    val drawn = Drawing.pre(size, 16.dp..96.dp) { "an agent's square is 16 to 96 points" }
    val colors = Chief.colors
    // The corner is 28% of the side, so a 40dp square gets 11.2dp corners.
    val shape = RoundedCornerShape(drawn * 0.28f)
    if (agent is AgentMark.Own) {
        // Facts are looked up only when the mark has an id.
        val facts = agent.id?.let { LocalAgentFacts.current[it] }
        // A face given on the mark wins over the one in the agent facts.
        val face = agent.face ?: AgentMarks.face(facts?.face)
        val monogram = remember(agent.name) { Monogram.ofAgent(agent.name) }
        Box(
            Modifier.size(drawn)
                .background(AgentMarks.ground(colors, AgentMarks.hue(agent.id)), shape),
            contentAlignment = Alignment.Center,
        ) {
            if (face != null) {
                Text(
                    text = face,
                    maxLines = 1,
                    style = ChiefType.ui.text.copy(
                        fontSize = (0.55f * drawn.value).sp, lineHeight = (drawn.value * 0.7f).sp),
                )
            } else {
                Text(
                    text = monogram,
                    color = colors.text,
                    maxLines = 1,
                    style = ChiefType.uiStrong.text.copy(
                        fontSize = (0.4f * drawn.value).sp, lineHeight = (drawn.value * 0.48f).sp),
                )
            }
        }
    } else {
        Box(
            Modifier.size(drawn)
                .background(colors.infoSoft, shape)
                .border(Tokens.Border.hairline, colors.info, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The mark is 62% of the square but never under 12dp. A 16dp square gets 12dp and a
            // 96dp square gets 59.52dp.
            val mark = maxOf(12.dp, drawn * 0.62f)
            // Own marks are drawn in the branch above and never reach this one.
            when (agent) {
                is AgentMark.Halo -> HaloMark(mark)
                is AgentMark.Icon -> ChiefIconView(agent.icon, colors.info, minOf(mark, 64.dp), 2f)
                is AgentMark.Own -> {}
            }
        }
    }
}

/* ------------------------------------------------------------------ Surfaces */

/** A low, even shadow; a raised one sits a little higher. */
fun Modifier.lowShadow(shape: Shape, raised: Boolean): Modifier {
    // Elevation is 1dp, or 2dp when raised. Clip is off, so content is not cut to the shape.
    val spread = if (raised) 2.dp else 1.dp
    return shadow(
        elevation = spread, shape = shape, clip = false,
        ambientColor = Color.Black.copy(alpha = 0.16f),
        spotColor = Color.Black.copy(alpha = 0.16f),
    )
}

/** A card: the surface colour with a hairline edge, accented when asked. */
fun Modifier.chiefCard(colors: Palette, accent: Boolean = false): Modifier {
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    // The border is drawn over the fill on the same shape.
    return background(colors.surface, shape)
        .border(Tokens.Border.hairline, if (accent) colors.accentLine else colors.line, shape)
}
