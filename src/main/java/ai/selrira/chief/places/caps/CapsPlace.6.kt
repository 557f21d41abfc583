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
import ai.selrira.chief.theme.PillTone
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
                    ChiefButton({ model.ask(CapsModel.Confirmation.Unpublish(address)) }, ButtonKind.DANGER, true, enabled = !model.acting) {
                        Text("Unpublish")
                    }
                }
            }
        }
    }
}

/** The pill of a public address: published, held for an approval, proposed, or in trouble. */
internal fun publicState(address: PublicCapAddress): Pair<String, PillTone> = when {
    address.problem != null -> "Needs a look" to PillTone.WARN
    address.status == "published" -> "Published" to PillTone.OK
    address.status == "held" -> "Held" to PillTone.WAITING
    address.status == "proposed" -> "Proposed" to PillTone.INFO
    else -> address.status to PillTone.PLAIN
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
            if (item.state.isLive()) {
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
