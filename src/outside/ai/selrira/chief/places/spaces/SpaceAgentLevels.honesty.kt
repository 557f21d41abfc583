/*
 * Renders one repo's read/write level on this phone as a short status block: a single ellipsized
 * summary line, a fixed explanatory note, and a row of controls. The composable holds no state of
 * its own. It redraws entirely from the two level flags, the loading flag and the two callbacks
 * the caller passes in. Reset goes through onReset with resetLoading. onFix is wired in only when
 * readWritable is true, so the caller decides which actions exist by the flags it supplies.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceFullComputer
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.AllowedLine
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.isActive
import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.platform.LocalContext
import ai.selrira.chief.client.places.SpaceLevelOffer
import androidx.compose.foundation.background
import androidx.compose.ui.text.input.KeyboardType
import ai.selrira.chief.client.places.SpaceFullMode
import ai.selrira.chief.client.places.SpaceSessionFacts
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.theme.Tokens.Radius
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.contract.Boundary
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.compose.ui.semantics.heading

/**
 * This phone's own read/write level on this place's column -- one source line.
 */
@Composable
internal fun LevelHonestyLine(
    repo: String,
    reableReadable: Boolean,
    readWritable: Boolean,
    resetLoading: Boolean,
    onReset: () -> Unit,
    onFix: () -> Unit,
) {
    // Chief.colors is read once here, so the muted summary line and the faint note below take
    // their tones from the same palette.
    val colors = Chief.colors
    // The s1 spacing sits between the summary line, the note and the control row. The row itself
    // uses the wider s2 spacing between its buttons.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
        // One line, ellipsized. A long repo name is cut before the level text. With read and no
        // write, this renders as "$repo: read · no write".
        ChiefText(
            buildString {
                // The repo text is inserted exactly as given, with no trimming or escaping. Any
                // length limit comes only from maxLines and the ellipsis applied below.
                append("$repo: ")
                // Each flag picks its own word independently, so all four combinations can appear.
                // For example, both true gives "$repo: read · write", and both false gives "$repo:
                // no read · no write".
                append(if (reableReadable) "read" else "no read")
                // The separator is fixed and always present, even when both sides are negative.
                append(" · ")
                // readWritable drives this word and also decides whether the fix control is shown.
                // The text and the control therefore always agree about write.
                append(if (readWritable) "write" else "no write")
            },
            ChiefType.uiStrong.at(14f),
            colors.textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // This note does not depend on either flag. It is shown unchanged for every level,
        // including when neither read nor write is allowed.
        ChiefText(
            "This is sticky -- Chief checks this phone's own access on each ask. You can switch this " +
                "off any time: nothing decays, it only stops coming back on its own.",
            ChiefType.small.at(13f),
            colors.textFaint,
        )
        // The switch-off control, placed next to the line that describes the level.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Reset is always offered, whatever the level. The resetLoading flag is passed through
            // as-is.
            ResetLevelButton(repo, resetLoading, onReset)
            // The fix control appears only when readWritable is true. With no write, the row holds
            // just the reset button.
            if (readWritable) {
                // The control is not composed when readWritable is false, so onFix cannot be
                // triggered from this block in that case. The same repo string shown in the
                // summary line is passed along with it.
                FixWriteControl(repo, onFix)
            }
        }
    }
}
