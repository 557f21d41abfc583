package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.time.Instant

// the QR panel's width on a phone.
// the room kept around the full-screen QR.
internal val QR_FULL_ROOM: Dp = 160.dp

// ═══════════════════════════════════════════════════════════════════
// the full-brightness effect — raise the screen inside a dialog and
// switch the status and navigation bars to dark icons; the brightness
// is restored on dispose.
// ═══════════════════════════════════════════════════════════════════
@Composable
fun FullBrightness() {
    val view = LocalView.current
    // keyed on the view, so a new view disposes the old override before the effect runs again.
    DisposableEffect(view) {
        // the window is null whenever this view is not hosted in a dialog.
        val window = (view.parent as? DialogWindowProvider)?.window
        // a missing window breaks the contract, but breaches the Boundary knows are tolerated.
        try {
            pre(window != null) { "FullBrightness needs a dialog window" }
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        // without a window the effect changes nothing, and its dispose does nothing either.
        if (window != null) {
            // attributes are read, changed and assigned back, because only the assignment applies
            // the change to the window.
            val params = window.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            window.attributes = params
            val insets = WindowCompat.getInsetsController(window, view)
            // light bar appearance is what gives the bars dark icons.
            insets.isAppearanceLightStatusBars = true
            insets.isAppearanceLightNavigationBars = true
        }
        onDispose {
            if (window != null) {
                val params = window.attributes
                // NONE hands brightness back to the user's setting; any earlier per-window
                // override is not kept.
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = params
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════
// a Cap use row: who-line, action text, detail, time-ago and the state
// pill; a hairline follows unless it is the last row.
// ═══════════════════════════════════════════════════════════════════
@Composable
fun CapUseRow(event: UseEvent, me: String?, last: Boolean, open: () -> Unit) {
    val C = Chief.colors
    val who = CapsWords.who(event, me)
    val verb = CapsWords.verb(event)
    val (state, stateTone) = CapsWords.outcome(event)
    // ago is null when the timestamp does not parse; the row then shows no time line.
    val ago = CapsTime.iso(event.at)?.let { CapsTime.past(it, Instant.now()) }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Opens Activity", role = Role.Button) { open() }
            // one spoken line for the whole row.
            .semantics {
                // with no time the spoken line keeps both dashes around an empty gap.
                contentDescription = "$who $verb—${ago.orEmpty()}—$state"
            }) {
        Row(Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s4), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.Top) {
            // the fixed 44dp avatar column keeps the text of every row starting at the same x.
            Box(Modifier.width(44.dp), contentAlignment = Alignment.TopStart) { CapsAvatars(event, me) }
            // weight(1f) takes all width left over, so the state pill always sits at the row's
            // end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(who) }
                        append(" $verb")
                    },
                    color = C.text,
                    style = ChiefType.body.at(15f).text,
                )
                CapsWords.detail(event)?.let {
                    ChiefText(it, type = ChiefType.small, color = C.textSecondary)
                }
                ago?.let {
                    ChiefText(it, type = ChiefType.mono.at(12f), color = C.textMuted)
                }
            }
            StatePill(state, stateTone)
        }
        // the hairline sits inside the clickable column, so it is part of the tap area.
        if (!last) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(C.line))
    }
}

// ═══════════════════════════════════════════════════════════════════
// the agent avatar: a rounded square ringed in the background colour,
// with the agent icon centred in it.
// ═══════════════════════════════════════════════════════════════════
@Composable
internal fun AgentSquare(size: Dp) {
    // the square is never smaller than 16dp.
    val side = Drawing.pre(size, 16.dp..Dp.Infinity) { "AgentSquare needs at least 16dp" }
    val C = Chief.colors
    // corners are 30% of the side, e.g. a 40dp square gets 12dp corners.
    val shape = RoundedCornerShape((0.3f * side.value).dp)
    Box(Modifier.size(side).background(C.subtle, shape).border(2.dp, C.bg, shape),
        contentAlignment = Alignment.Center) {
        // the icon is 60% of the side but never under 12dp; at the 16dp minimum 9.6dp is raised to
        // 12dp.
        ChiefIconView(ChiefIcon.AGENT, C.textSecondary, maxOf(12.dp, (side.value * 0.6f).dp))
    }
}
