/*
 * Renders the page for choosing where new agents run, and gives each place its way of connecting
 * back to this Chief. The route's chosen place decides three things: which answer row is tinted,
 * which card appears below the list, and whether the page waits for a sign-in. Picking a place,
 * copying the server command or following the gateway note's link replaces the top route, so the
 * page redraws with the new place. Opening a gateway system pushes a new route on top of this one
 * instead. PlaceRow draws one answer, and the page supplies each row's trailing control.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Asks where the agents to add run and shows how to connect from each place. The page
 * needs this Chief's own address, which the download link, the install line and the
 * server command are built on.
 */
@Composable
internal fun WhereAgentsRunPage(
    model: AgentsModel,
    api: ChiefApi,
    route: AgentsRoute.Where,
    links: AgentsLinks,
) {
    val colors = Chief.colors

    // Everything the page hands out is built by joining text onto this origin: the download link,
    // the install script line and the server command.
    val origin = api.server.origin
    // A precondition: an empty origin would produce paths such as "/download" with no host, so the
    // page refuses to render without one.
    pre(origin.isNotEmpty()) { "this Chief's own address" }
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // Seeded from the route, so a route that arrives with cli set opens with the command-line
    // block already showing; after that, the link below toggles it locally.
    var cli by remember { mutableStateOf(route.cli) }
    // Set once the server command has been copied, which switches that row's button label to
    // "Copied".
    var copied by remember { mutableStateOf(false) }
    // Built once here, so the server row's copy button and the server card's CopyBlock always show
    // the same text.
    val command = WhereWords.serverCommand(origin)

    // The back label names the screen that model.pop returns to, and that depends on which part of
    // the agents area the page was opened from.
    val back = if (model.part == AgentsPart.COMPUTERS) "Computers" else "Add an agent"
    AgentsSubPage(
        title = "Add where agents run",
        subtitle = "Chief connects to it from there. It works for Hermes and OpenClaw too.",
        backLabel = back,
        back = model::pop,
    ) {
        // The places as answers: the one this page shows takes the accent, and choosing
        // another replaces this page's route with it.
        ManageList(
            items = AgentPlace.entries.toList(),
            itemKey = { it.raw },
        ) { place ->
            val choose = { model.replaceTop(route.copy(place = place)) }
            // Each row gets the same choose action, and the row marked as selected is the one
            // whose place matches the route.
            PlaceRow(
                place = place,
                selected = place == route.place,
                onSelect = choose,
            ) {
                // Every place gets a trailing control in its row: the computer row opens a link,
                // the server row copies text, and the gateway row shows only its action words in
                // the accent colour.
                when (place) {
                    // Opens the download page on this Chief's origin, meaning the origin followed
                    // by "/download", in whatever handles URIs on the device.
                    AgentPlace.COMPUTER -> ChiefButton(
                        onClick = { uriHandler.openUri("$origin/download") },
                        kind = ButtonKind.SECONDARY,
                        fullWidth = true,
                    ) {
                        ButtonText(place.action)
                    }
                    // Copies the same command that the server card shows, so the user can paste it
                    // on the server before reading the card.
                    AgentPlace.SERVER -> ChiefButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(command))
                            copied = true
                            // Copying is also choosing the server option: the page shows
                            // what to do with what was copied.
                            choose()
                        },
                        kind = ButtonKind.SECONDARY,
                        fullWidth = true,
                    ) {
                        ButtonText(if (copied) "Copied" else place.action)
                    }
                    AgentPlace.GATEWAY -> ChiefText(place.action, ChiefType.Small, colors.accentText)
                }
            }
        }

        // Below the list, the card follows the route's place rather than the row last tapped; the
        // two match only because choosing a row replaces the route.
        when (route.place) {
            AgentPlace.COMPUTER -> AgentsCard {
                ChiefText(
                    "Install Chief Desktop on that computer and sign in there, or sign " +
                        "it in from this phone with its QR code.",
                    ChiefType.Small,
                    colors.textSecondary,
                )
                // Hands off to the QR sign-in flow with the same "computer" kind that WaitingLine
                // below waits for.
                ChiefButton(
                    onClick = { links.signInComputer("computer") },
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                ) {
                    ButtonText("Sign in a computer with a QR code")
                }
                ChiefText(
                    "Needs a Mac with Apple Silicon (M1 or newer) and macOS 15.",
                    ChiefType.Small,
                    colors.textMuted,
                )

                // Toggles only the local cli state and does not change the route, so the page
                // shows or hides the block without a navigation step.
                AgentsLink("Only need the Chief command line?", open = { cli = !cli })
                if (cli) {
                    // Two lines for the shell: fetch this Chief's install script from its origin
                    // and pipe it to sh, then run chief login.
                    CopyBlock("curl -fsSL $origin/install.sh | sh\nchief login")
                    ChiefText(
                        "For Mac (including macOS 12) or Linux. This doesn't find Hermes " +
                            "or OpenClaw, and Chief can't answer from that computer.",
                        ChiefType.Small,
                        colors.textSecondary,
                    )
                }
            }
            // The same command the server row copies, shown here so it can be read or copied
            // again.
            AgentPlace.SERVER -> AgentsCard {
                ChiefText("The server command", ChiefType.Compact, colors.text)
                CopyBlock(command)
                ChiefText(
                    "Run it on the server as the user who runs your agents. It works " +
                        "without a public address, and the agents' keys stay there.",
                    ChiefType.Small,
                    colors.textSecondary,
                )
                ChiefText(
                    "Advanced / headless: run Chief's host in a terminal on a Mac " +
                        "(Apple Silicon or Intel) with macOS 14 or newer, or on Linux. " +
                        "Approvals happen on the web or your phone. It runs only while " +
                        "you are signed in on that Mac, and Chief does not keep the Mac " +
                        "awake. Best effort on older hardware. On macOS 12 Monterey the " +
                        "Chief command line still works with Codex, without the " +
                        "always-on host (current Claude Code needs macOS 13).",
                    ChiefType.Small,
                    colors.textMuted,
                )
            }
            // Gateway systems connect from Chief's side, so this branch offers one row for each
            // system and has no card.
            AgentPlace.GATEWAY -> {
                AgentsGroupLabel("Connect to its gateway")
                // The list holds the two system keys, "hermes" and "openclaw"; the name shown
                // comes from AgentSystemWords, and the description is chosen by comparing against
                // "hermes".
                ManageList(items = listOf("hermes", "openclaw")) { system ->
                    ChoiceRow(
                        icon = PlaceIcon.of(ChiefIcon.AGENT),
                        title = AgentSystemWords.name(system),
                        words = if (system == "hermes") {
                            "Hermes Cloud or your own server. Uses a profile's API key."
                        } else {
                            "Uses the gateway token. You approve Chief there once."
                        },
                        action = { model.push(AgentsRoute.AddSystem(system, "server")) },
                    )
                }
                // Private or VPN-only addresses are pointed to the server command, because the
                // gateway connection is made by Chief itself.
                AgentsNote(
                    tone = AgentsNoteTone.WARN,
                    icon = PlaceIcon.of(ChiefIcon.ALERT),
                    text = "Chief can't connect directly to a private address, such as " +
                        "192.168.x.x, or one that only works on your VPN. For those, use " +
                        "the server command on that machine instead.",
                )
                // Nothing waits on this page; this link switches to the server command.
                AgentsLink(
                    words = "The server command",
                    open = {
                        model.replaceTop(route.copy(place = AgentPlace.SERVER))
                    },
                )
            }
        }

        // The computer and server paths both end with a computer signing in, so only those two
        // wait; gateway systems carry on in the AddSystem route pushed above.
        if (route.place != AgentPlace.GATEWAY) {
            WaitingLine(
                model = model,
                api = api,
                what = "computer",
                title = "Waiting for it to sign in",
                words = "Keep this page open. When it signs in, this page moves on to " +
                    "Computers, where any agents Chief finds there show up within a " +
                    "minute.",
                appeared = { links.openComputers() },
            )
        }
    }
}

/**
 * A place as a selectable answer: its icon, title and words, followed by the
 * trailing content.
 */
@Composable
internal fun PlaceRow(
    place: AgentPlace,
    selected: Boolean,
    onSelect: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // Selection only changes the colours and the semantics; the layout stays the same, so
    // switching answers does not shift the rows.
    val colors = Chief.colors
    // An exhaustive when, so adding an AgentPlace value without an icon stops the build.
    val icon = when (place) {
        AgentPlace.COMPUTER -> ChiefIcon.LAPTOP
        AgentPlace.SERVER -> ChiefIcon.TERMINAL
        AgentPlace.GATEWAY -> ChiefIcon.LINK
    }
    // The chosen answer tints its whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.accentSoft else colors.surface)
            .clickable(role = Role.RadioButton, onClick = onSelect)
            .semantics { this.selected = selected }
            .heightIn(min = 68.dp)
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The icon uses the secondary text colour whether or not the row is selected.
        PlaceIconView(PlaceIcon.of(icon), colors.textSecondary, Tokens.Size.iconSmall)
        // Weight 1 makes the title and words take the space left over, so the trailing control
        // keeps its own width at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(place.title, ChiefType.Ui, colors.text)
            ChiefText(place.words, ChiefType.Small, colors.textSecondary)
        }
        // Drawn last in the Row, after the icon and the text column.
        trailing()
    }
}
