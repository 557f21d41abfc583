package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateQuestion
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Controls for a DaysHours question: the days, the from and to times, and the time zone.
@Composable
fun DaysHoursControls(
    model: CapGalleryModel,
    question: TemplateQuestion,
    hours: TemplateQuestion.DaysHours,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val systemZone = ZoneId.systemDefault().id
    // Keyed on question.id, so edits survive recomposition but reset to the question's saved
    // values when a different question is shown.
    var days by remember(question.id) { mutableStateOf(hours.days.toSet()) }
    var from by remember(question.id) { mutableStateOf(hours.from) }
    var to by remember(question.id) { mutableStateOf(hours.to) }
    // With no saved choice, the zone starts as the phone's zone rather than hours.zone.
    var zone by remember(question.id) { mutableStateOf(if (hours.chosen) hours.zone else systemZone) }

    // Day chips.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s1), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
        TEMPLATE_DAYS.forEach { (code, label) ->
            val selected = code in days
            val chipShape = RoundedCornerShape(Radius.pill)
            Box(
                modifier = Modifier
                    .heightIn(min = Size.target)
                    .clickable(role = Role.Checkbox) { days = if (selected) days - code else days + code }
                    .semantics { this.selected = selected },
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    label, ChiefType.compact,
                    if (selected) c.accentText else c.text,
                    modifier = Modifier
                        .background(if (selected) c.accentSoft else c.surface, chipShape)
                        .border(Border.hairline, if (selected) c.accentLine else c.line, chipShape)
                        .padding(horizontal = Space.s3, vertical = 6.dp),
                )
            }
        }
    }
    // Hours.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
        ChiefText("From", ChiefType.small, c.textSecondary)
        Choice(value = from, options = QUARTER_HOURS, "From", choose = { from = it })
        ChiefText("to", ChiefType.small, c.textSecondary)
        Choice(value = to, options = QUARTER_HOURS, "To", choose = { to = it })
    }
    // The time zone: the saved choice if there is one, else the phone's; the user can change it.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
        ChiefText("Time zone", ChiefType.small, c.textSecondary)
        // The zone list is built once and kept across recompositions.
        val zones = remember { timeZones() }
        Choice(value = zone, options = zones, "Time zone", choose = { zone = it })
    }
    ChiefText(
        when {
            // contextual is tested before chosen, so its message wins when both are set.
            hours.contextual -> "Uses the selected calendar's time zone."
            hours.chosen -> "Uses your saved choice."
            else -> "Your phone's time zone; choose the zone your hours follow."
        },
        ChiefType.small, c.textMuted,
    )
    // Disabled while no day is picked and while model.working is true, so an empty day set is
    // never submitted from here.
    ChiefButton(
        { submitHours(scope, model, question, systemZone, days, from, to, zone) },
        ButtonKind.PRIMARY,
        true,
        enabled = days.isNotEmpty() && !model.working,
    ) {
        ChiefText("Save", ChiefType.compact, Chief.colors.text)
    }
}

/** Answers the question with the days picked, in the week's order, the hours, and the zone they follow. */
private fun submitHours(
    scope: CoroutineScope,
    model: CapGalleryModel,
    question: TemplateQuestion,
    systemZone: String,
    days: Set<String>,
    from: String,
    to: String,
    zone: String,
) {
    val picked = TEMPLATE_DAYS.map { it.first }.filter { it in days }
    scope.launch {
        model.act(TemplateAct.Answer(question.id, days = picked, from = from, to = to, zone = zone, deviceZone = systemZone))
    }
}
