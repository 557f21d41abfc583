/*
 * Turns Lucide vector icons into stroked glyphs and draws the app mark. Each ChiefIcon constant,
 * on first use of paths, flattens its ImageVector into IconElement.N entries paired with parsed
 * Paths and keeps that list for later draws. ChiefIconView and HaloMark pass their requested size
 * through Drawing.pre, then draw inside a canvas scaled from a fixed grid, 24 units for icons and
 * 64 for the mark. Coordinates and stroke widths are therefore written in grid units and grow with
 * the canvas. The icon's color and line weight come from the caller, while the mark's colors come
 * from Chief.colors.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.Canvas
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ArrowRight
import com.composables.icons.lucide.AtSign
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.Blocks
import com.composables.icons.lucide.Bot
import com.composables.icons.lucide.Brain
import com.composables.icons.lucide.BrainCircuit
import com.composables.icons.lucide.Briefcase
import com.composables.icons.lucide.Calendar
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.CheckCheck
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.CircleCheck
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Cloud
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.GitBranch
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Hash
import com.composables.icons.lucide.Hourglass
import com.composables.icons.lucide.Inbox
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.KeyRound
import com.composables.icons.lucide.Laptop
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.List
import com.composables.icons.lucide.LoaderCircle
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Mail
import com.composables.icons.lucide.Maximize2
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.MessageSquare
import com.composables.icons.lucide.MessageSquareText
import com.composables.icons.lucide.Monitor
import com.composables.icons.lucide.Paperclip
import com.composables.icons.lucide.Pause
import com.composables.icons.lucide.PenLine
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.QrCode
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Reply
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.Send
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Shield
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.SquareTerminal
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.User
import com.composables.icons.lucide.X
import com.composables.icons.lucide.Lucide
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's glyphs, each a Lucide icon on the 24-unit grid, stroked by [ChiefIconView]. */
enum class ChiefIcon(private val vector: ImageVector) {
    /**
     * Several constants share one Lucide vector, such as CAP and CAPS or CLOSE and X, but each
     * constant still builds and keeps its own path list.
     */
    AGENT(Lucide.Bot),
    ALERT(Lucide.TriangleAlert),
    ARROW_RIGHT(Lucide.ArrowRight),
    AT(Lucide.AtSign),
    BACK(Lucide.ChevronLeft),
    BELL(Lucide.Bell),
    CALENDAR(Lucide.Calendar),
    CAP(Lucide.Blocks),
    CAPS(Lucide.Blocks),
    CHAT(Lucide.MessageCircle),
    CHECK(Lucide.Check),
    CHECKS(Lucide.CheckCheck),
    CHECK_CIRCLE(Lucide.CircleCheck),
    CHEVRON(Lucide.ChevronRight),
    CHEVRON_RIGHT(Lucide.ChevronRight),
    CLOCK(Lucide.Clock),
    CLOSE(Lucide.X),
    CLOUD(Lucide.Cloud),
    COMPUTER(Lucide.Monitor),
    COPY(Lucide.Copy),
    DELIVERED(Lucide.CheckCheck),
    DOC(Lucide.FileText),
    DOWNLOAD(Lucide.Download),
    EDIT(Lucide.Pencil),
    EXPAND(Lucide.Maximize2),
    EYE(Lucide.Eye),
    FOLDER(Lucide.Folder),
    GIT(Lucide.GitBranch),
    GLOBE(Lucide.Globe),
    INFO(Lucide.Info),
    KEY(Lucide.KeyRound),
    LAPTOP(Lucide.Laptop),
    LINK(Lucide.Link),
    LIST(Lucide.List),
    LOCK(Lucide.Lock),
    MAIL(Lucide.Mail),
    MEMORY(Lucide.Brain),
    MESSAGE(Lucide.MessageSquare),
    MORE(Lucide.Ellipsis),
    PAPERCLIP(Lucide.Paperclip),
    PAUSE(Lucide.Pause),
    PEN(Lucide.PenLine),
    PERSON(Lucide.User),
    PLAY(Lucide.Play),
    PLUS(Lucide.Plus),
    QR(Lucide.QrCode),
    RECEIVED(Lucide.Inbox),
    REFRESH(Lucide.RefreshCw),
    REPLY(Lucide.Reply),
    SEARCH(Lucide.Search),
    SEND(Lucide.Send),
    SENDING(Lucide.LoaderCircle),
    SHARE(Lucide.Share2),
    SHIELD(Lucide.Shield),
    SPACE(Lucide.Hash),
    SPARKLE(Lucide.Sparkles),
    SPEECH_BUBBLE(Lucide.MessageSquareText),
    STOP(Lucide.Square),
    STREAM(Lucide.Activity),
    TERMINAL(Lucide.SquareTerminal),
    THINKING(Lucide.BrainCircuit),
    TRASH(Lucide.Trash2),
    WAITING(Lucide.Hourglass),
    WORK(Lucide.Briefcase),
    X(Lucide.X),
    ;

    /** The icon's elements with their paths, in drawing order. */
    val paths: List<Pair<IconElement, Path>> by lazy { elementsOf(vector.root).map { it to it.path() } }

    /**
     * Walks the group tree depth first in child order, so nested paths keep their drawing order.
     * Only each path's data is taken, so any fill, stroke or transform set on the vector's groups
     * or paths is left out, and the stroke chosen in ChiefIconView applies to every path.
     */
    private fun elementsOf(group: VectorGroup): List<IconElement> = group.flatMap { node ->
        when (node) {
            is VectorGroup -> elementsOf(node)
            is VectorPath -> listOf(IconElement.N(node.pathData))
        }
    }
}

/** Draws a Chief glyph, laid out on a 24-unit grid, at the given size, in the given color, with the given line weight. */
@Composable
fun ChiefIconView(
    icon: ChiefIcon,
    tint: Color,
    size: Dp = Tokens.Size.icon,
    strokeWidth: Float = 1.75f,
    modifier: Modifier = Modifier,
) {
    // The value returned by Drawing.pre, not the raw parameter, is what sizes the canvas below.
    val side = Drawing.pre(size, 12.dp..64.dp) { "an icon is 12 to 64 points" }
    // The weight is in grid units, not pixels, because it is applied inside the scaled block
    // below.
    val weight = Drawing.pre(strokeWidth, 1f..3f) { "an icon's line is 1 to 3 on its grid" }

    // size(side) asks for a square box, which is why only the width is used for the scale.
    Canvas(modifier = modifier.size(side)) {
        // Example: a side of 24 dp at 3 pixels per dp is 72 pixels wide, so gridScale is 3 and a
        // weight of 1.75 draws 5.25 pixels wide.
        val gridScale = this.size.width / 24f
        // Scaling about the origin keeps grid point 0,0 at the canvas's top-left corner, whereas
        // the default center pivot would shift the glyph.
        scale(gridScale, pivot = Offset.Zero) {
            // Paths are drawn in list order, so later paths paint over earlier ones where they
            // cross.
            for ((element, path) in icon.paths) {
                // Dashed and Dots get their own stroke, and every other kind, including R and C,
                // is stroked rather than filled at the caller's weight. Dash lengths and a Dots
                // width are also in grid units.
                val style = when (element) {
                    is IconElement.Dashed -> Stroke(
                        width = weight,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(element.on, element.off)),
                    )
                    is IconElement.Dots -> Stroke(width = element.width, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    else -> Stroke(width = weight, cap = StrokeCap.Round, join = StrokeJoin.Round)
                }
                drawPath(path, tint, style = style)
            }
        }
    }
}

/** The mark: an arc in the accent color and a dot in the text color, on a 64-unit grid. */
@Composable
fun HaloMark(
    size: Dp = 26.dp,
    modifier: Modifier = Modifier,
) {
    // The mark allows up to 128 dp, twice the icon limit, and its 26 dp default lies inside that
    // range.
    val side = Drawing.pre(size, 12.dp..128.dp) { "the mark is 12 to 128 points" }
    // The colors are read in the composable body and captured by the draw block.
    val colors = Chief.colors
    // remember without keys parses the arc once for this place in the composition and reuses it on
    // recomposition. The path does not depend on size, because scaling happens at draw time.
    val arc = remember {
        // The arc of the mark, parsed once.
        PathParser().parsePathString("M34.76 16.34A15.9 15.9 0 1 0 46.94 26.56").toPath()
    }

    Canvas(modifier = modifier.size(side)) {
        // Uses the same origin-pivot scaling as the icons, with 64 grid units across: at 26 dp and
        // 3 pixels per dp the canvas is 78 pixels wide, the scale is 1.21875, and the arc's 6.6
        // stroke becomes about 8.04 pixels.
        scale(this.size.width / 64f, pivot = Offset.Zero) {
            drawPath(
                arc,
                color = colors.accent,
                style = Stroke(width = 6.6f, cap = StrokeCap.Round),
            )
            // The dot sits at the grid's middle with radius 6, about 7.31 pixels at the scale
            // above. It is drawn after the arc, so it paints over the arc wherever they meet.
            drawCircle(colors.text, radius = 6f, center = Offset(32f, 32f), style = Fill)
        }
    }
}
