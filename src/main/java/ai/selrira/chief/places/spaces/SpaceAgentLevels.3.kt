package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Returns an action that sends the user to a system screen and runs `then` once they come back.
@Composable
internal fun rememberOwnHands(
    problem: (String?) -> Unit,
): (reason: String, then: () -> Unit) -> Unit {
    val context = LocalContext.current
    // Holds one action at a time; a second launch before the user returns replaces the first.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Take the action and clear it before running it, so an action that starts another round
        // is not wiped out afterwards. The result code is not checked, so `then` runs however the
        // user left the screen.
        val act = pending.value
        pending.value = null
        problem(null)
        act?.invoke()
    }
    // Keyed on `problem` so the returned action always reports through the latest callback.
    return remember(problem, context, launcher) {
        { reason: String, then: () -> Unit ->
            pending.value = then
            try {
                launcher.launch(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ),
                )
            } catch (e: ActivityNotFoundException) {
                // Nothing will come back, so drop the action; otherwise it would run on some
                // later, unrelated result.
                pending.value = null
                problem(reason)
            }
        }
    }
}

@Composable
internal fun ChoiceRow(
    words: String,
    sub: String?,
    on: Boolean,
    enabled: Boolean = true,
    choose: () -> Unit,
) {
    val p = Chief.colors
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = Size.target)
            .clickable(enabled, role = Role.RadioButton, onClick = choose),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `onClick` is null so the row alone takes the click, giving one touch target and one
        // radio role.
        RadioButton(
            selected = on,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = p.accent),
        )
        ChiefText(
            words,
            ChiefType.ui,
            if (enabled) p.text else p.textMuted,
            Modifier.weight(1f),
        )
        sub?.let { ChiefText(it, ChiefType.small.at(13f), p.textMuted) }
    }
}

@Composable
internal fun FolderSettings(
    agent: SpaceAgentChoice,
    levels: SpaceAgentLevels,
    computerId: String?,
    setComputer: (String) -> Unit,
    folders: String,
    setFolders: (String) -> Unit,
    runs: String,
    setRuns: (String) -> Unit,
    asksFirst: Boolean,
    setAsksFirst: (Boolean) -> Unit,
    dated: Boolean,
    setDated: (Boolean) -> Unit,
    until: LocalDate?,
    pickDate: () -> Unit,
) {
    val p = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        SpaceSectionLabel("Computer", true)
        if (agent.pickComputer) {
            if (levels.computers.isEmpty()) {
                ChiefText(
                    "None of your computers can take work yet.",
                    ChiefType.small.at(13f),
                    p.textSecondary,
                )
            }
            // With no computers the notice above shows and no rows follow.
            levels.computers.forEach { computer ->
                ChoiceRow(
                    words = computer.label,
                    sub = "Offline".takeUnless { computer.online },
                    on = computerId == computer.id,
                    choose = { setComputer(computer.id) },
                )
            }
        } else {
            // Not pickable, so the agent's own computer is shown read-only, with a fallback when
            // it is null.
            val computer = agent.computer
            ChiefText(
                computer ?: "The computer it runs on",
                ChiefType.ui.at(14f),
                p.text,
            )
        }
        agent.harness?.let { ChiefText(SpaceLevelWords.runsOn(it), ChiefType.small.at(13f), p.textSecondary) }

        SpaceSectionLabel("Folders")
        // Autocorrect is off because it would change the path text.
        ChiefField(
            folders, setFolders,
            placeholder = "One absolute path per line",
            modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
            singleLine = false,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            contentDescription = "Folders",
        )

        RunSettings(
            runs, setRuns,
            asksFirst, setAsksFirst,
            dated, setDated,
            until, pickDate,
        )
    }
}
