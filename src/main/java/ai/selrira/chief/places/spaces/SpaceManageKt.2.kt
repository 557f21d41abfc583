package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBuiltCap
import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpaceProposal
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.RowFix
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ProposalRow(
    model: SpacesModel,
    proposal: SpaceProposal,
    cap: SpaceBuiltCap?,
    push: (ManageSheet) -> Unit,
) {
    // A proposal shown under a cap has to be about that same cap.
    pre(cap == null || cap.proxyId == proposal.proxyId) { "on the cap it changes" }
    // With a cap, its own title wins over the proposal's.
    val title = cap?.title ?: proposal.title
    // Otherwise the row is labelled as your own proposal: it offers Withdraw and has no row click.
    if (proposal.mayDecide) {
        PageRow(
            title = title,
            status = ChiefStatus.WAITING_ON_YOU,
            fix =
                RowFix("Proposed by " + SpaceWords.firstName(proposal.by.name), "Review") {
                    push(ManageSheet.Review(proposal.id))
                },
            leading = {
                Instruments(
                    Instrument("clock") { ChiefSymbol(ChiefSymbols.Clock) },
                    Instrument("gate") { ChiefSymbol(ChiefSymbols.Key) },
                    mark = ChiefMarks.CALL,
                )
            },
            onClick = { push(ManageSheet.Review(proposal.id)) },
        )
    } else {
        PageRow(
            title = title,
            status = ChiefStatus.WAITING_ON,
            extra = "an admin",
            fix =
                RowFix("Proposed by you", "Withdraw") {
                    model.scope.launch { withdrawProposal(model, proposal) }
                },
            leading = {
                Instruments(
                    Instrument("clock") { ChiefSymbol(ChiefSymbols.Clock) },
                    Instrument("gate") { ChiefSymbol(ChiefSymbols.Key) },
                    mark = ChiefMarks.CALL,
                )
            },
        )
    }
}

/**
 * Any state other than "active" or "expired", unknown strings included, maps to STOPPED; an active
 * cap gets no status.
 */
fun builtStatus(cap: SpaceBuiltCap): ChiefStatus? =
    when (cap.state) {
        "active" -> null
        "expired" -> ChiefStatus.EXPIRED
        else -> ChiefStatus.STOPPED
    }

/**
 * A cap someone in the Space brought.
 */
@Composable
fun BroughtRow(
    model: SpacesModel,
    tab: String,
    detail: SpaceDetail,
    cap: SpaceCap,
) {
    // Order matters: an expired cap shows EXPIRED, not STOPPED, and a problem shows as FAILED only
    // on an active cap.
    val status =
        when {
            cap.state == "expired" -> ChiefStatus.EXPIRED
            cap.state != "active" -> ChiefStatus.STOPPED
            cap.problem != null -> ChiefStatus.FAILED
            else -> null
        }

    // listOfNotNull drops actions that don't apply; with none left, menuLabel is null too.
    val menu =
        listOfNotNull(
            if (detail.manages && cap.state == "active" && cap.supportsProgramCalls) {
                // The label names the action that flips the current value, and the call passes the
                // negation.
                MenuAction(if (cap.callable) "Stop caps calling it" else "Let caps call it") {
                    model.scope.launch { model.setCallable(tab, cap, !cap.callable) }
                }
            } else {
                null
            },
            if (cap.mayChangeGuests) {
                MenuAction(if (cap.guestsOk) "Stop guests using it" else "Guests too") {
                    model.scope.launch { model.setGuestsOk(tab, cap, !cap.guestsOk) }
                }
            } else {
                null
            },
            if (cap.canRemove) {
                MenuAction("Take it out", true) {
                    // The removal waits in the undo holds before it runs.
                    model.holds.hold("Took ${cap.title} out of ${detail.name}", listOf("cap:${cap.id}")) {
                        model.takeOut(tab, cap)
                    }
                }
            } else {
                null
            },
        )

    // The problem text replaces the usual line only when the status is FAILED; the bringer's first
    // name shows only for stopped caps that aren't yours.
    PageRow(
        title = cap.title,
        status = status,
        body = if (status == ChiefStatus.FAILED) "Not working: ${cap.problem}" else capLine(cap),
        extra =
            cap.broughtBy.name
                .takeIf { status == ChiefStatus.STOPPED && !cap.yours }
                ?.let { SpaceWords.firstName(it) },
        menu = menu,
        menuLabel = if (menu.isEmpty()) null else SpaceWords.whose(cap.broughtBy.name, cap.yours),
        leading = { PersonAvatar(cap.broughtBy.name, cap.broughtBy.picture, cap.yours, 32.dp) },
    )
}
