package ai.selrira.chief.shell

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.BoxWithConstraints
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.HeldAllowSnackbar
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The signed-in account, provided by the shell and read by its account menu. */
internal val LocalShellAccount = compositionLocalOf<ShellAccount?> { null }

/** The doors' attention counts, provided by the shell. */
val LocalShellCounts = compositionLocalOf { ShellCounts() }

/** Moves to a place; the shell provides it. */
val LocalOpenPlace = compositionLocalOf<(Place) -> Unit> { {} }

/** Asks the chief with a prompt. */
val LocalAskChief = compositionLocalOf<(String) -> Unit> { {} }

/** Sends a prompt to the chief. */
val LocalSendChief = compositionLocalOf<(String) -> Unit> { {} }

/** Opens access, optionally at one rule. */
val LocalOpenAccess = compositionLocalOf<(String?) -> Unit> { {} }

/** Opens a space's stream; null where none is provided. */
val LocalOpenSpaceStream = compositionLocalOf<((String, String) -> Unit)?> { null }

/** Makes a capability for the two given ids. */
internal val LocalMakeCapFor = compositionLocalOf<(String, String) -> Unit> { { _, _ -> } }

/** Adds a capability. */
internal val LocalAddCap = compositionLocalOf<() -> Unit> { {} }

/** Makes an agent for the given id. */
internal val LocalMakeAgentFor = compositionLocalOf<(String) -> Unit> { {} }

/** Opens an agent's review. */
internal val LocalOpenAgentReview = compositionLocalOf<(String) -> Unit> { {} }

/** Opens a page of the site. */
internal val LocalOpenSitePage = compositionLocalOf<(String) -> Unit> { {} }

/** Starts a new agent with a job. */
internal val LocalNewAgentWithJob = compositionLocalOf<() -> Unit> { {} }

/** Opens the projects. */
internal val LocalOpenProjects = compositionLocalOf<() -> Unit> { {} }

/** Opens one agent's page. */
internal val LocalOpenAgent = compositionLocalOf<(String) -> Unit> { {} }

/** Steps back from a page the shell shows over a door; null outside one. */
val LocalShellBack = compositionLocalOf<(() -> Unit)?> { null }

/** The door of the page the shell's back steps from. */
val LocalShellBackTo = compositionLocalOf { Door.MANAGE }

/** The parent page the shell's back returns to, if any. */
val LocalShellBackPage = compositionLocalOf<Place?> { null }

/** The tab name font sizes in sp, largest first. */
private val TAB_SIZES = listOf(11f, 10.5f, 10f, 9.5f, 9f, 8.5f, 8f)
/**
 * Each tab's name column is padded by this on both sides, so tabNameSize subtracts it twice from
 * every tab's share of the bar.
 */
private val TAB_SIDE = 2.dp

/** The size the tab names are set at this width — the largest of the sizes at which every name
 * fits inside one tab on a single line (measured at the active tab's face), else the smallest. */
@Composable
internal fun tabNameSize(width: Dp): Float {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Keyed on width and density; density carries the font scale, so the sizes are measured again
    // when either changes.
    return remember(width, density) {
        // The room one name gets: the bar width split evenly across the doors, less both side
        // paddings. For example, 360dp across n doors leaves 360/n − 4dp, rounded to whole pixels.
        val maxPx = with(density) { (width / Door.entries.size - TAB_SIDE * 2).roundToPx() }
        (TAB_SIZES.firstOrNull { size ->
            Door.entries.all { door ->
                measurer.measure(
                    door.title,
                    ChiefType.tabStrong.at(size).text,
                    softWrap = false,
                    maxLines = 1,
                ).size.width <= maxPx
            }
        } ?: TAB_SIZES.last()).also { check(ContractKind.POSTCONDITION, it in TAB_SIZES) { "a size the tabs are tried at" } }
    }
}

/**
 * The account control: the person's avatar, and on tap a menu of the actions they gave the shell.
 */
@Composable
internal fun AccountMenu(account: ShellAccount, avatar: Dp = Tokens.Size.avatar) {
    val c = Chief.colors
    // The menu's open state lives in this composable only, so each AccountMenu opens and closes on
    // its own.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .sizeIn(minWidth = Tokens.Size.target, minHeight = Tokens.Size.target)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "Account, ${account.person.name}" },
            contentAlignment = Alignment.Center,
        ) {
            PersonAvatar(account.person.name, account.person.picture, true, size = avatar, address = account.person.email)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(c.surface)) {
            // Where the photo can be changed, the first item changes it; otherwise the email
            // shows as a line that does nothing.
            val change = account.changePhoto
            // With a way to change the photo, the first item shows the email (else the name) and
            // runs the change. Without one, only an email, if any, is shown as a disabled line.
            if (change != null) {
                DropdownMenuItem(
                    modifier = Modifier.semantics { contentDescription = "Your photo. Change photo" },
                    text = { ChiefText(account.person.email ?: account.person.name, ChiefType.accountIdentity, c.text) },
                    onClick = { open = false; change() },
                    leadingIcon = { PersonAvatar(account.person.name, account.person.picture, true, size = Tokens.Size.iconLarge, address = account.person.email) },
                )
            } else account.person.email?.let { email ->
                DropdownMenuItem(text = { ChiefText(email, ChiefType.accountIdentity, c.text) }, onClick = {}, enabled = false)
            }
            // Each item closes the menu before its action runs. Primary items read in accent, the
            // rest muted.
            account.items.forEach { item ->
                DropdownMenuItem(
                    text = { ChiefText(item.title, ChiefType.accountAction, if (item.primary) c.accent else c.textMuted) },
                    onClick = { open = false; item.perform() },
                )
            }
        }
    }
}

/**
 * The tab bar: equal tiles across the bar, one per door, each a glyph over its name. The current
 * tab carries a short tick over its glyph and reads in full ink; the rest sit in a muted
 * ink. Tapping a tile opens its door.
 */
@Composable
internal fun TabBar(place: Place, counts: ShellCounts, choose: (Door) -> Unit) {
    val current = place.door
    // The tab bar only follows a door's own page or a page pushed over it, since only then does
    // place.door name the tab to mark.
    Drawing.pre(place == place.door.place || place.isPushed()) { "the page shown is its door's own page or pushed over it" }
    val c = Chief.colors
    // The bar is full width on its surface fill and owns the navigation-bar inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface)
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A hairline over the bar.
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
        // BoxWithConstraints gets its padding from its modifier, so the maxWidth it passes to
        // tabNameSize is the bar less 8dp. That is the same width the weighted tiles share.
        BoxWithConstraints(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp).padding(top = 6.dp),
        ) {
        // Every label is set at the largest size at which every name fits its tab.
        val nameSize = tabNameSize(maxWidth)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Door.entries.forEach { door ->
                val active = door == current
                // The badge count is read for the door's own place, and the tile's spoken name is
                // built from it even when it is zero.
                val count = counts[door.place]
                val tabPlace = door.place
                // Each tile keeps its own interaction source with no indication, so a tap shows no
                // ripple. The tick alone marks the choice.
                val label = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 49.dp)
                        .clickable(interactionSource = label, indication = null, role = Role.Tab) { choose(door) }
                        .semantics {
                            // The badge count is part of the tab's spoken name.
                            contentDescription = tabPlace.accessibilityName(count)
                            // Marking the tile as selected lets accessibility services announce
                            // the current tab, not only show it in ink.
                            this.selected = active
                        },
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The active tab's mark: a short horizontal tick over the glyph.
                    if (active) {
                        // The negative offset lifts the tick into the 6dp top padding of the row,
                        // above the tile's own bounds.
                        Box(
                            Modifier
                                .offset(y = (-6).dp)
                                .width(24.dp)
                                .height(2.dp)
                                .background(c.accent, RoundedCornerShape(1.dp)),
                        )
                    }
                    Column(
                        modifier = Modifier.padding(horizontal = TAB_SIDE),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The glyph never turns accent: the tick carries the active weight.
                        Box(contentAlignment = Alignment.TopStart) {
                            ChiefIconView(door.icon, if (active) c.text else c.textMuted, Tokens.Size.iconLarge)
                            // A zero count draws no badge.
                            if (count > 0) {
                                // The badge hangs off the glyph's top-right corner, partly outside
                                // it.
                                CountBadge(
                                    count, CountTone.WAITING, compact = true,
                                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 12.dp, y = (-4).dp),
                                )
                            }
                        }
                        // The name is set at the size measured for the active face, so every tab
                        // shares one size. Only ink and weight differ between tabs.
                        ChiefText(
                            door.title,
                            if (active) ChiefType.tabStrong.at(nameSize) else ChiefType.tab.at(nameSize),
                            // The active tab reads in full ink and bold; the others stay muted.
                            if (active) c.text else c.textMuted,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        }
    }
}

/**
 * The shell: the page for the current place over the tab bar. Pages other than the doors' own
 * are shown with a back that steps to their parent page, else their door's own page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChiefShell(
    selection: Place,
    choose: (Place) -> Unit,
    counts: ShellCounts,
    account: ShellAccount?,
    // Called when Conversations is picked again from Conversations or Spaces, and when a page
    // under the Conversations door steps back.
    reselectConversations: () -> Unit,
    // While a thread is open on Conversations the tab bar is hidden.
    conversationOpen: Boolean,
    // Hides the tab bar.
    fullScreen: Boolean = false,
    conversations: @Composable () -> Unit,
    waiting: @Composable () -> Unit,
    working: @Composable () -> Unit,
    manageFacts: ManageFacts,
    page: @Composable (Place) -> Unit,
) {
    val c = Chief.colors
    // The last managed item page opened — passed to the door when Manage is picked from the tab bar.
    var lastItem by remember { mutableStateOf<Place?>(null) }
    // SideEffect runs after each committed composition. While on the Manage door it records the
    // item page shown, or clears it on any other Manage page. Elsewhere it keeps the last value,
    // so the item can be reopened later.
    SideEffect {
        if (selection.door == Door.MANAGE) lastItem = if (selection.isManageItem()) selection else null
    }
    CompositionLocalProvider(
        LocalShellAccount provides account,
        LocalOpenPlace provides choose,
        LocalShellCounts provides counts,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(c.bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Back from a door's own page other than Conversations returns to Conversations.
                if (selection != Place.CONVERSATIONS && !selection.isPushed()) {
                    BackHandler { choose(Place.CONVERSATIONS) }
                }
                when (selection) {
                    Place.CONVERSATIONS -> conversations()
                    Place.WAITING -> waiting()
                    Place.BOARD -> working()
                    Place.MANAGE -> ManageHomePage(counts, manageFacts) { choose(it) }
                    // Every other page: back steps to its parent page, else its door's own page.
                    else -> {
                        val parent = selection.parentPage
                        // For pages under Conversations, reselectConversations runs before the
                        // move. The parent page is preferred to the door's own page.
                        val back = {
                            if (selection.door == Door.CONVERSATIONS) reselectConversations()
                            choose(parent ?: selection.door.place)
                        }
                        BackHandler(onBack = back)
                        // The page reads this same back closure, its door and its parent, so an
                        // on-screen back acts just like system back.
                        CompositionLocalProvider(LocalShellBack provides back, LocalShellBackTo provides selection.door, LocalShellBackPage provides parent) { page(selection) }
                    }
                }
                // Declared after the page so it draws above it, pinned to the bottom of the page
                // area.
                HeldAllowSnackbar(Modifier.align(Alignment.BottomCenter))
            }
            // The tab bar is left out while the keyboard is up, in full screen, or while a thread
            // is open on Conversations. The weighted page box then fills the whole height.
            if (!WindowInsets.isImeVisible && !fullScreen
                && (selection != Place.CONVERSATIONS || !conversationOpen)
            ) {
                // A re-tap of the Conversations tab from Conversations or Spaces reselects it.
                TabBar(selection, counts) { door ->
                    if (door == Door.CONVERSATIONS && (selection == Place.CONVERSATIONS || selection == Place.SPACES)) {
                        reselectConversations()
                    }
                    // lastItem goes to door.opens so that picking Manage can land on the last
                    // managed item page instead of the Manage home.
                    choose(door.opens(selection, lastItem))
                }
            }
        }
    }
}
