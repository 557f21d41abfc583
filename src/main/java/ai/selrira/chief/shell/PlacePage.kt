package ai.selrira.chief.shell

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.SubcomposeLayout
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether a place's header shows the row of its pages. */
val LocalPlaceTabs = compositionLocalOf { true }

/** Bounds of the width the heading's corner gives the org chip. */
private val CHIP_LEAST = 72.dp
private val CHIP_MOST = 168.dp

/** Space between the org chip and the account menu. */
private val CHIP_GAP = 4.dp

/**
 * The heading a page opens with: a way back, the place's tabs when it has them, its title with
 * the actions and the org and account corner, then its subtitle.
 */
@Composable
fun PlaceHeader(
    place: Place,
    action: PlaceAction? = null,
    trailing: (@Composable () -> Unit)? = null,
    showSubtitle: Boolean = true,
    more: List<PlaceAction> = emptyList(),
    subtitle: String? = null,
    showTabs: Boolean = true,
) {
    // A subtitle is a line of words or no line at all.
    pre(subtitle == null || subtitle.isNotEmpty()) { "a line under the title has words" }
    val colors = Chief.colors
    val account = LocalShellAccount.current
    val scope = LocalShellBack.current
    // A page to return to names the back arrow ahead of the broader back target.
    val backTo = LocalShellBackPage.current?.title ?: LocalShellBackTo.current.title
    // Tabs show only when both the caller and the composition local allow them.
    val tabs = if (showTabs && LocalPlaceTabs.current) place.tabs else emptyList()
    val onTab = LocalOpenPlace.current
    // The org chip appears only when an org choice exists and the place carries the chip.
    val org = LocalOrgChoice.current?.takeIf { carriesOrgChip(place) }
    if (org != null) {
        // Reads the org choice again whenever it changes.
        LaunchedEffect(org) { org.read() }
    }
    // The org chip and the account menu, given the width the layout leaves them.
    val corner: @Composable (Dp) -> Unit = { room ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(CHIP_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (org != null) OrgChip(org, room)
            if (account != null) AccountMenu(account)
        }
    }
    // A full press target back to where the page was opened from, naming what it returns to.
    val backArrow: @Composable () -> Unit = {
        if (scope != null) {
            Row(
                modifier = Modifier
                    .offset(x = (-6).dp)
                    .heightIn(min = Size.target)
                    .clickable(role = Role.Button, onClick = scope)
                    .semantics {
                        contentDescription = "Back to $backTo"
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                ChiefIconView(ChiefIcon.BACK, colors.accentText, Size.iconSmall)
                ChiefText(backTo, ChiefType.ui.at(15f), colors.accentText)
            }
        }
    }
    // The title, with the back arrow above it unless the tab row already carries it.
    val words: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With tabs, the arrow sits above the tab row instead, so it appears at most once.
            if (tabs.isEmpty()) {
                backArrow()
            }
            ChiefText(
                place.title,
                ChiefType.title,
                colors.text,
                Modifier.semantics { heading() },
            )
        }
    }
    val actions: @Composable () -> Unit = {
        if (more.isNotEmpty()) ManageMore(more.map { MenuAction(it.title, perform = it.perform) }, "More for ${place.title}")
        if (action != null) {
            ChiefButton(action.perform, action.kind, true) {
                if (action.icon != null) {
                    ChiefIconView(action.icon, LocalContentColor.current, Size.iconSmall)
                }
                ButtonText(action.title)
            }
        }
        trailing?.invoke()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // The arrow comes before the tabs, and both come before the title.
        if (tabs.isNotEmpty()) {
            backArrow()
            PlaceTabs(place, tabs, onTab)
        }
        // This is the threshold at which scaled text always stacks the actions under the title.
        val large = LocalDensity.current.fontScale >= 1.3f
        val acting = action != null || trailing != null || more.isNotEmpty()
        // Measures the title and the actions unbounded, then puts the actions beside the title
        // or, when they don't fit or the text is scaled up, under it.
        SubcomposeLayout { constraints ->
            val open = Constraints()
            val gap = Space.s3.roundToPx()
            // Measured with no bounds to get the title's natural width; an empty subcomposition
            // counts as 0 wide.
            val proposed = subcompose("title", words).maxOfOrNull { it.measure(open).width } ?: 0
            val acts = subcompose("actions") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s3),
                    verticalAlignment = Alignment.Top,
                ) { actions() }
            }.maxOfOrNull { it.measure(open).width } ?: 0
            // The account menu is counted as one press target wide. The org chip is left out here,
            // since its width is derived from what remains.
            val mine = if (account == null) 0 else Size.target.roundToPx()
            // The gap counts only when both the actions and the account menu are present. For
            // example, with actions 120 px wide, a menu 48 px wide and a 12 px gap, the chrome is
            // 180 px.
            val chrome = acts + mine + if (acts > 0 && mine > 0) gap else 0
            // Without actions there is nothing to move, so the heading is never stacked. Scaled
            // text always stacks. Otherwise the heading stacks only under a bounded width that the
            // title, a gap and the chrome overflow.
            val stacked = when {
                !acting -> false
                large -> true
                constraints.hasBoundedWidth &&
                    proposed + gap + chrome > constraints.maxWidth -> true
                else -> false
            }
            // The width the chip's column may take is what the rest of the row leaves over.
            val reserved =
                proposed + gap + (if (!stacked && acts > 0) acts + gap else 0) +
                    (if (mine > 0) mine + CHIP_GAP.roundToPx() else 0)
            // With density 1, a 360 px width and 250 px reserved give the chip 110 dp. If 330 px
            // are reserved, the 30 dp left is raised to 72 dp. If only 100 px are reserved, the
            // 260 dp left is cut to 168 dp.
            val column = if (constraints.hasBoundedWidth) {
                (constraints.maxWidth - reserved).toDp().coerceIn(CHIP_LEAST, CHIP_MOST)
            } else {
                CHIP_MOST
            }
            // The slot is keyed by the layout choice, so switching between stacked and side by
            // side composes the other slot. The "title" and "actions" slots only measure; this
            // slot composes them again and is the one placed.
            val heading = subcompose(stacked) {
                if (stacked) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Space.s3),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                words()
                            }
                            corner(column)
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Space.s3),
                            verticalAlignment = Alignment.CenterVertically,
                        ) { actions() }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s3),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            words()
                        }
                        actions()
                        corner(column)
                    }
                }
            }.first().measure(constraints)
            // The heading takes its measured size, so a heading wider than the bounds is not
            // clipped here.
            layout(heading.width, heading.height) {
                heading.place(0, 0)
            }
        }
        // A given subtitle replaces the place's own.
        val line = subtitle ?: place.subtitle
        // When showSubtitle is false, even a given subtitle is hidden.
        if (showSubtitle && line != null) {
            ChiefText(line, ChiefType.small, colors.textSecondary)
        }
    }
}

/** A scrolling page: the place's heading, then the content under it. */
@Composable
fun PlacePage(
    place: Place,
    action: PlaceAction? = null,
    state: ScrollState = rememberScrollState(),
    showSubtitle: Boolean = true,
    more: List<PlaceAction> = emptyList(),
    subtitle: String? = null,
    showTabs: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Chief.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .verticalScroll(state),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // No trailing content is passed, so a page heading never has any.
        PlaceHeader(place, action, showSubtitle = showSubtitle, more = more, subtitle = subtitle, showTabs = showTabs)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Space.s4, end = Space.s4, bottom = Space.s6),
        ) { content() }
    }
}

/** The place's tab row: one chip per page, the current one selected. */
@Composable
fun PlaceTabs(place: Place, tabs: List<Place>, onTab: (Place) -> Unit) {
    // A row needs at least two pages and must include the current one. A place with a single tab
    // fails this check.
    pre(tabs.size > 1 && tabs.contains(place)) { "a page among its place's pages" }
    ManageChips(
        tabs.map { tab ->
            ManageChip(
                title = tab.title,
                selected = tab == place,
                // The current page has nowhere to go.
                onClick = { if (tab != place) onTab(tab) },
                pill = if (tab.lab) "Lab" else null,
                described = if (tab.lab) "${tab.title}, Lab" else null,
            )
        },
    )
}
