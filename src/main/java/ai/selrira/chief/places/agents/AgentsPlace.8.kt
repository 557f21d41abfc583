package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.StatusTone
import ai.selrira.chief.client.places.StatusWords
import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * One computer as a row. The route always gets the device id lowercased, whatever case the view
 * holds.
 */
@Composable
internal fun ComputerRow(view: ComputerView, chief: YourChief?, model: AgentsModel) {
    val status = ChiefStatus.computer(view.status.words)
    // Only an online computer can count as one of this Chief's own computers.
    val here = status == ChiefStatus.ONLINE && chief?.computers?.any {
        // Device ids are matched ignoring case, so ids that differ only in letter case still mark
        // the computer as one of this Chief's own.
        it.deviceId.equals(view.deviceId, ignoreCase = true)
    } == true
    PageRow(
        title = view.title,
        subtitle = AgentsCards.computerListLine(view, status, here),
        status = status,
        leading = { RowGlyph(ChiefIcon.COMPUTER) },
        onClick = {
            val deviceId = view.deviceId.lowercase()
            model.push(AgentsRoute.Computer(deviceId))
        },
    )
}

/**
 * The cloud as one row, shaped like a computer's. Tapping it opens the Chief
 * change screen.
 */
@Composable
internal fun CloudFallbackRow(chief: YourChief, model: AgentsModel) {
    val cloud = chief.cloudFallback
    // Without a status from the cloud: standby while computers exist, else the Chief's own.
    val status = cloud?.status
        ?: if (chief.computers.isNotEmpty()) StatusWords("Standby", StatusTone.QUIET) else chief.status
    // The description falls back to whenOff, then to fixed text when whenOff is empty.
    PageRow(
        title = "Chief in the cloud",
        subtitle = cloud?.line
            ?: chief.whenOff.ifEmpty { "Takes over automatically when your computers are offline" },
        leading = { RowGlyph(ChiefIcon.CLOUD) },
        action = {
            StatusPill(status)
        },
        onClick = { model.push(AgentsRoute.ChiefChange) },
    )
}

/** Shown when the server is too old for this page: a note, a link to Your
 *  Chief, and the agents as the server lists them. */
@Composable
internal fun OlderServer(model: AgentsModel) {
    AgentsNote(
        tone = AgentsNoteTone.QUIET, icon = PlaceIcon.of(ChiefIcon.INFO),
        text = "This page needs a newer Chief. Until then, here are your agents as it lists them.",
    )
    AgentsLink("Your Chief") { model.push(AgentsRoute.ChiefChange) }
    if (model.agents.isEmpty()) {
        val empty = Place.AGENTS.empty
        ManageEmptyPanel(empty.title, empty.message)
    } else ManageSection("Your agents", model.agents.size) {
        // Each agent is turned into a row by the model before listing.
        ManageList(model.agents.map(model::row)) {
            OlderServerRow(model)(it)
        }
    }
}

/**
 * Shows nothing when there is no notice. The notice's ok flag picks both the tone and the icon,
 * and Dismiss hands the notice back to the model.
 */
@Composable
fun AgentsNotice(model: AgentsModel) {
    model.notice?.let { notice ->
        AgentsNote(
            tone = if (notice.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
            icon = PlaceIcon.of(if (notice.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
            text = notice.words,
            actionTitle = "Dismiss",
            action = { model.dismissNotice() },
        )
        // The finish link appears only when the notice carries a URL.
        notice.openUrl?.let { url -> AgentsFinishLink(url) }
        // Empty box that leaves s3 of space below the notice.
        Box(Modifier.padding(bottom = Tokens.Space.s3))
    }
}
