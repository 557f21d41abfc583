package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.RowFix
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch

/**
 * Lists the space's caps as one card. Rows the viewer may decide come first, then brought caps,
 * then the built stack, and last what the viewer is waiting on and may withdraw. Rows the viewer
 * can neither decide nor withdraw are left out.
 */
@Composable
internal fun CapsCard(model: SpacesModel, space: String, detail: SpaceDetail, openSheet: (ManageSheet) -> Unit) {
    val stack = detail.builtOn
    val pending = detail.proposals.filter { it.status == "pending" }
    // Each built cap's id, paired with the first pending proposal that shares its proxy.
    val onBuilt = stack.associate { s ->
        s.id to pending.firstOrNull { it.proxyId != null && it.proxyId == s.proxyId }
    }
    // Pending proposals not already shown on a built cap.
    val unbuilt = pending.filter { p -> onBuilt.values.none { it?.id == p.id } }
    // A space with no entry in model.requests counts as having no requests.
    val requests = (model.requests[space] ?: emptyList()).filter { it.waiting }
    val offers = detail.offers.filter { it.waiting }

    // Each row carries its own key, so it moves as itself.
    val rows = buildList {
        // The same "offer:", "proposal:" and "request:" key prefixes are used again further down.
        // The mayDecide and !mayDecide filters split each list, so keys never repeat.
        offers.filter { it.mayDecide }.forEach { offer ->
            add(CardRow("offer:${offer.id}") {
                PageRow(
                    title = offer.capTitle,
                    rowStatus = ChiefStatus.WAITING_ON_YOU,
                    fix = RowFix("${SpaceWords.firstName(offer.by.name)} offers it", "Review") {
                        openSheet(ManageSheet.Review(offer.id))
                    },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                    onClick = { openSheet(ManageSheet.Review(offer.id)) },
                )
            })
        }
        unbuilt.filter { it.mayDecide }.forEach { p ->
            add(CardRow("proposal:${p.id}") { ProposalRow(model, p, null, openSheet) })
        }
        requests.filter { it.mayDecide }.forEach { request ->
            add(CardRow("request:${request.id}") {
                PageRow(
                    title = request.offerTitle ?: request.what,
                    rowStatus = ChiefStatus.WAITING_ON_YOU,
                    fix = RowFix("${SpaceWords.firstName(request.from.name)} asks for it", "Review") {
                        openSheet(ManageSheet.Review(request.id))
                    },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                    onClick = { openSheet(ManageSheet.Review(request.id)) },
                )
            })
        }
        detail.caps.forEach { c ->
            add(CardRow("cap:${c.id}") { BroughtRow(model, space, detail, c) })
        }
        stack.forEach { s ->
            add(CardRow("built:${s.id}") {
                // A built cap with a pending proposal on its proxy shows that proposal instead,
                // passing the cap along so the row can show both.
                val proposal = onBuilt[s.id]
                if (proposal != null) {
                    ProposalRow(model, proposal, s, openSheet)
                } else {
                    PageRow(
                        s.title, "Built on this space", builtStatus(s),
                        leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                    )
                }
            })
        }
        unbuilt.filter { !it.mayDecide && it.mayWithdraw }.forEach { p ->
            add(CardRow("proposal:${p.id}") { ProposalRow(model, p, null, openSheet) })
        }
        offers.filter { !it.mayDecide && it.mayWithdraw }.forEach { offer ->
            add(CardRow("offer:${offer.id}") {
                PageRow(
                    title = offer.capTitle,
                    rowStatus = ChiefStatus.WAITING_ON,
                    role = "an admin",
                    fix = RowFix("Offered by you", "Withdraw") { model.scope.launch { withdrawOffer(model, offer) } },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                )
            })
        }
        requests.filter { !it.mayDecide && it.mayWithdraw }.forEach { r ->
            add(CardRow("request:${r.id}") {
                PageRow(
                    title = r.offerTitle ?: r.what,
                    rowStatus = ChiefStatus.WAITING_ON,
                    role = SpaceWords.firstName(r.to.name),
                    fix = RowFix("Asked by you", "Withdraw") { model.scope.launch { withdrawRequest(model, r) } },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                )
            })
        }
    }
    // Outside the space there is no "Bring a cap" action, and an empty card shows no hint.
    Card(
        model, "Caps here", rows,
        bring = if (detail.inSpace) "Bring a cap" to { openSheet(ManageSheet.Bring) } else null,
        emptyHint = if (detail.inSpace) {
            {
                CardEmptyLine(
                    "No caps here yet",
                    action = "Bring a cap",
                    onAction = { openSheet(ManageSheet.Bring) },
                )
            }
        } else null,
    )
}
