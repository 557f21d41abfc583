package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.ProxyRow
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Card for one proxy row: title, enabled pill, optional switch and an expandable entry per version.
@Composable
fun ProxyCard(model: CapBuilderModel, api: BuilderApi, row: ProxyRow) {
    val colors = Chief.colors
    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            Column(Modifier.weight(1f)) {
                ChiefText(row.title ?: row.name, ChiefType.uiStrong.at(14.5f), colors.text, maxLines = 2)
                ChiefText(row.name, ChiefType.mono.at(12f), colors.textSecondary, maxLines = 1)
            }
            val pid = row.proxyId
            // The model's live state wins over the row's stored flag when it is known.
            val enabled = (if (pid != null) model.proxyEnabled(pid) else null) ?: row.enabled
            StatePill(if (enabled) "On" else "Off", if (enabled) PillTone.OK else PillTone.PLAIN)
        }
        // A row without a proxyId gets no switch, and its pill then falls back to row.enabled.
        row.proxyId?.let { ProxySwitch(model, api, it, true) }
        row.versions.forEach { v ->
            val key = "version:${v.versionId}"
            // The key is prefixed with "version:", and the model holds a single programOf value,
            // so at most one version row is expanded at any time.
            val open = model.programOf == key
            val (label, tone) = CapBuilderWords.status(v.status, v.ok)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target)
                    .clickable(enabled = model.working == null, role = Role.Button) {
                        // A tap on the open row closes it. A tap on any other row replaces
                        // whatever program was open before.
                        if (open) model.closeProgram() else model.scope.launch { model.openProxyVersion(api, v, row) }
                    }
                    .semantics {
                        contentDescription = if (open) "Hide program" else "View program"
                        role = Role.Button
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // A null version renders as "v?".
                ChiefText("v${v.version ?: "?"}", ChiefType.mono, colors.text)
                Spacer(Modifier.weight(1f))
                StatePill(label, tone)
                ChiefIconView(
                    ChiefIcon.CHEVRON, colors.textMuted, 12.dp,
                    modifier = if (open) Modifier.rotate(90f) else Modifier,
                )
            }
            if (open) {
                // Program failures appear only under the expanded version, not once per card.
                FailureFor(model, BuilderTool.PROGRAM)
                ProgramBody(model, api, false) {}
            }
        }
    }
}
