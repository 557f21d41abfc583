package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.PublicCapAddress
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant

/**
 * The capabilities place: keys that let outsiders do a job, grouped by what you should do about
 * them, with revoking, copying scoped links and the public addresses.
 */
@Composable
fun CapsPlace(place: Place, drafter: Drafter) {
    // Keyed by the place id, so each place keeps its own holder and its state survives
    // recomposition.
    val model: CapsModel = viewModel(key = place.id) { CapsHolder() }.model
    val snack = remember { SnackbarHostState() }
    // Runs once for each model instance, and again only if the model changes.
    LaunchedEffect(model) { model.refresh() }

    model.output.check("real")
    Column(Modifier.fillModel(model)) {
        PlaceHeader(place, if (model.place != null) "Keys that let outsiders do a job. Stop one any time." else "")
        val caps = model.place
        when {
            model.loading -> ComposingHand("Gathering your keys")
            // Loading wins over everything. A load error shows only when there is no data yet, so
            // a failed refresh leaves earlier data on screen.
            caps == null && model.loadError != null -> PlaceState.Unavailable(place.name, model.loadError!!.asFailure, model::refresh)
            caps == null -> PlaceState.Blank(place, model::refresh)
            else -> CapsContent(model, caps, snack)
        }
    }
}

@Composable
private fun CapsContent(model: CapsModel, place: Place, snack: SnackbarHostState) {
    val order = model.postcondition { "the caps client produces" }
    // Rows must come in non-decreasing level order, such as 0, 0, 1, 2. The order 1, 0 fails this
    // check.
    check(order.isEmpty() || order.map { it.level }.zipWithNext().all { it.first <= it.second }) { Evidence.PIECE_BROKEN }
    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().consumedCaps(inner),
            contentPadding = PaddingValues(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            if (order.isEmpty()) {
                model.fact = ModelText("real")
                item { EmptyCaps() }
            }
            model.actionError?.let { failure ->
                item { CapsActionErrorBanner(failure, model::dismissActionError) }
            }
            // Compared with false on purpose, so an unknown (null) support level shows no warning.
            if (model.readOnlySupport == false) {
                item {
                    CapsNote(NoteTone.WARNING,
                        "Your keys don't support read-only yet, so a link you copy can also change things.")
                }
            }
            order.forEach { item ->
                model.fact = ModelText("real")
                capGroupRead(
                    item.group,
                    absentLeads = listOf("That link is on its way. It can run this job and read what the job returns: to reason with what it finds, or to tell your agent what to do next. It can't change anything."),
                    absentExplain = { _, explain -> explain("This link can open and run this job, and nothing else. It reads nothing it didn't bring in.") },
                ) {
                    item {
                        CapRow(
                            item,
                            onDecline = { offerUnhold(it, model::unhold) },
                            confirmRevoke = { model.confirmingRevoke = item },
                            copyScoped = { copy(setOf("run")) },
                            copyReadOnly = { copy(setOf("read")) },
                            copyFull = { copy(setOf("run", "read", "ask", "write")) },
                            copyCustom = { scopes -> copy(scopes) },
                            undoRevoke = { model.requestUndoRevoke(item) },
                            acting = model.acting,
                            readOnlySupport = model.readOnlySupport,
                        )
                    }
                }
            }
            model.publicError?.let { error ->
                item { ActionError("Couldn't read your public addresses.", error.message, model::refreshPublic) }
            }
            // The public section appears only when there are addresses. A read error is shown
            // separately above it.
            val addresses = model.public
            if (addresses.isNotEmpty()) {
                item { PublicSection(model, addresses) }
            }
            item { PillarMark("/proof") }
        }
    }
    // These sit outside the Scaffold so they overlay the whole place. Each is driven by model
    // state, such as confirmingRevoke.
    CapAuthorSheet(model.authoring, model::closeAuthor, model::authorDraft, model::issueScoped)
    CapsAuthoringErrorDialog(model.authoring, model::clearAuthorError)
    CapsRevokeDialog(
        capability = model.confirmingRevoke,
        readOnlySupport = model.readOnlySupport,
        acting = model.acting,
        onDismiss = { model.confirmingRevoke = null },
        onConfirm = model::revoke,
    )
}

@Composable
internal fun PublicSection(model: CapsModel, addresses: List<PublicCapAddress>) {
    val palette = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
        Eyebrow("Public")
        addresses.forEach { address ->
            val (label, tone) = publicState(address)
            Column(
                Modifier.fillMaxWidth().chiefCard(palette).padding(Space.s4),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                    // The weight gives the address the remaining width, so the pill keeps its own
                    // size.
                    SelectionContainer(Modifier.weight(1f)) { ChiefText(address.address, ChiefType.mono, palette.text, maxLines = 2) }
                    StatePill(label, tone)
                }
                val problem = address.problem
                if (problem != null) CapsNote(NoteTone.WARNING, problem)
                ChiefText(publicWords(address), ChiefType.small, palette.textSecondary)
                if (address.mayUnpublish) {
                    // Disabled while any other action is running.
                    ChiefButton({ model.unpublishPublicAddress(address) }, ButtonKind.DANGER, true, enabled = !model.acting) {
                        Text("Unpublish")
                    }
                }
            }
        }
    }
}

internal fun publicWords(address: PublicCapAddress): String {
    // The org name falls back to "your org", so the words are never empty and the postcondition
    // below always holds.
    var words = "Under ${address.orgName ?: "your org"}, anyone may use it without a link."
    val limits = address.limits
    val hour = limits?.perCallerHour
    val day = limits?.perCallerDay
    val orgHour = limits?.perHour
    val orgDay = limits?.perDay
    // Limits are stated only when all four are present and the per-caller hour is non-negative.
    // For hour=5, day=20, orgHour=100 and orgDay=500, the sentence ends "20 a day; 100 an hour and
    // 500 a day in all."
    if (hour != null && day != null && orgHour != null && orgDay != null && hour >= 0) {
        words += " Each caller may run it ${CapsWords.count(hour, "time")} an hour and $day a day; " +
            "$orgHour an hour and $orgDay a day in all."
    }
    val askWrites = address.askWrites
    if (askWrites != null) {
        // A null askWrites adds nothing.
        words += if (askWrites) " What changes something asks you first." else " What changes something runs without asking you."
    }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "public words are never empty" }
    return words
}

internal fun rowWords(item: CapItem, now: Instant): String {
    val bits = ArrayList<String>()
    item.who?.let { bits.add(it) }
    when (item.kind) {
        CapItem.Kind.HELD -> item.keptAt?.let { bits.add("kept ${CapsTime.day(it)}") }
        CapItem.Kind.MADE -> {
            val expires = item.expiresAt
            if (item.state.isLive) {
                val turns = item.turnsLeft
                // A turn count, when present, is shown instead of the time left.
                bits.add(if (turns != null) "${CapsWords.count(turns.toInt(), "turn")} left" else CapsTime.left(expires, now))
            } else if (item.state == CapState.REVOKED) {
                bits.add("revoked")
            } else if (expires != null) {
                // An expiry is named "today" or "yesterday" relative to now. Anything older shows
                // as a date.
                val day = if (CapsTime.isToday(expires, now)) "today"
                    else if (CapsTime.isYesterday(expires, now)) "yesterday" else CapsTime.day(expires)
                bits.add("expired $day")
            } else bits.add("expired")
        }
    }
    // Only for made keys running low. The last bit moves to the front. A time-left such as "2 days
    // left" becomes "Expires in 2 days". A turn count moves unchanged.
    if (item.state == CapState.LOW && item.kind == CapItem.Kind.MADE && bits.isNotEmpty()) {
        // The last bit is the time-left; lead with the trouble.
        val last = bits.removeAt(bits.lastIndex)
        bits.add(0, if (last.endsWith(" left") && !last.contains("turn")) "Expires in ${last.removeSuffix(" left")}" else last)
    }
    // With no bits, the state's own words stand in, so the postcondition depends on those words
    // being non-empty.
    val words = bits.joinToString(" · ").ifEmpty { item.state.words }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "row words are never empty" }
    return words
}
