package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpaceOffer
import ai.selrira.chief.client.places.SpaceProposal
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Deciding a piece of an open Space — a change to its cap, an offer into it, or a
 * capability's request to join.
 */
@Composable
fun ReviewSheet(
    spaces: SpacesModel,
    spaceId: String,
    detail: SpaceDetail,
    itemId: String,
    onClose: () -> Unit,
) {
    val tokens = Chief.colors
    // Resolve each kind by id from the latest read. If none matches there is
    // nothing left to show, and the sheet closes itself.
    // A change already waiting on the member's decision.
    val proposal = detail.proposals.firstOrNull { it.id == itemId && it.waitsForYou }
    // An offer into this space.
    val offer = detail.offers.firstOrNull { it.id == itemId && it.waiting && it.mayDecide }
    // A capability's request to join.
    val request = spaces.requests[spaceId].orEmpty()
        .firstOrNull { it.id == itemId && it.waiting && it.mayDecide }

    when {
        // Checked in order, so if one id matches more than one kind, the proposal wins, then the
        // offer, then the request.
        proposal != null -> {
            // The null check on proposal.proxyId keeps a proposal without one from matching a cap
            // whose proxyId is also null. A match means a change to an existing cap; no match
            // means a new cap.
            val cap = detail.builtOn.firstOrNull { proposal.proxyId != null && it.proxyId == proposal.proxyId }
            val first = SpaceWords.firstName(proposal.by.name)
            // Keyed on spaces and proposal, so the handlers are rebuilt only when either one
            // changes.
            val onAllow = remember(spaces, proposal) {
                suspend { spaces.decide(proposal, SpaceDecision.ALLOW) }
            }
            val onDeny = remember<suspend (String) -> Unit>(spaces, proposal) {
                { reason: String -> spaces.decide(proposal, SpaceDecision.DENY, reason) }
            }
            Decide(
                spaces,
                title = cap?.title ?: proposal.title,
                subtitle = if (cap != null) "A change $first proposes to the cap built on this space" else "A cap $first proposes to build on this space",
                onClose = onClose,
                onAllow = onAllow, onDeny = onDeny,
            ) {
                proposal.summary?.takeIf { it.isNotBlank() }?.let { Labelled("What it does", it) }
                if (proposal.calls.isNotEmpty()) Labelled("What it calls", proposal.calls.joinToString(", "))
                // Shown only when it adds something beyond the title.
                proposal.label?.takeIf { it.isNotBlank() && it != proposal.title }?.let { Labelled("Label", it) }
            }
        }
        offer != null -> {
            val first = SpaceWords.firstName(offer.by.name)
            val onAllow = remember(spaces, offer) { suspend { spaces.decide(offer, SpaceDecision.ALLOW) } }
            val onDeny = remember<suspend (String) -> Unit>(spaces, offer) { { r: String -> spaces.decide(offer, SpaceDecision.DENY, r) } }
            Decide(
                spaces,
                title = offer.capTitle,
                subtitle = "$first offers it into ${detail.name}",
                onClose = onClose,
                onAllow = onAllow, onDeny = onDeny,
            ) {
                // With no summary and no turn count this reads "Members' agents can use it, within
                // its own limits."
                Labelled(
                    "What changes",
                    "Members' agents can use it${offer.capSummary?.let { ": $it" }.orEmpty()}, within its own limits" +
                        (offer.capTurnsLeft?.let { ", ${SpaceWords.counted(it.toInt(), "turn", "turns")} left" } ?: "") + ".",
                )
                // A blank reason is hidden rather than shown as empty quotes.
                offer.why?.takeIf { it.isNotBlank() }?.let { Labelled("$first's reason", "“$it”") }
                ChiefText(
                    "An admin's approval never stands in for a member's consent: each member approves access to their own things.",
                    ChiefType.small,
                    tokens.textMuted,
                )
            }
        }
        request != null -> {
            ChiefSheet("Review", detail.name, onClose) {
                Column(
                    modifier = Modifier.padding(horizontal = Tokens.Space.s5),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Requests use their own card instead of Decide, so Allow and Deny come from
                    // SpaceRequestCard.
                    SpaceRequestCard(spaces, request)
                }
            }
        }
        else -> LaunchedEffect(itemId) { onClose() }
    }
}
