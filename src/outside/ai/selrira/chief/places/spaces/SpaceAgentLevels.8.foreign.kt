/*
 * Stateless helpers behind the space agent-level and capability screens. They pick the runnable
 * agent choices, find the computer a choice points at and explain why its sandbox can't run a
 * harness, and write the seed prompt for a place. spaceDevices merges workers and computers into
 * one device list, which devicesForPlace then filters against a place's capability requirements.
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
 * The self choice comes first, then the agents in their given order, and only choices with runs
 * true remain.
 */
fun spaceLevels(levels: SpaceAgentLevels?, name: String): List<SpaceAgentChoice> {
    if (levels == null) return emptyList()
    val all = listOf(levels.self) + levels.agents
    return all.filter { it.runs }
}

fun levelComputer(levels: SpaceAgentLevels, choice: SpaceAgentChoice): SpaceLevelComputer? {
    // A choice with no computerId has no computer. Otherwise this returns the first computer with
    // that id, or null if none matches.
    val id = choice.computerId ?: return null
    return levels.computers.find { it.id == id }
}

/**
 * Permission wins whenever it is non-null; capability counts only when permission is null.
 * Permission "x" with capability "owner_present" gives false.
 */
fun levelAsks(choice: SpaceAgentChoice): Boolean =
    (choice.permission ?: choice.capability) == "owner_present"

/**
 * Returns whether it runs, plus a reason. The checks go in order: a running sandbox, then the
 * runtime matching the harness, then online. The reason is empty when it runs or when no check
 * names a cause.
 */
fun sandboxState(computer: SpaceLevelComputer, harness: String): Pair<Boolean, String> {
    if (computer.sandboxRuns(harness)) return true to ""
    if (computer.runtimeId != harness) {
        val mine = computer.runtimes.find { it.harness == harness }
        // The message depends on whether any runtime on the computer lists this harness.
        return false to if (mine == null) "It doesn't sign in with this agent." else "It doesn't sign in with this agent in this sandbox."
    }
    if (!computer.online) return false to "It's offline."
    // Online and on the right runtime, but the sandbox isn't running: false with no reason.
    return false to ""
}

fun sandboxNote(computer: SpaceLevelComputer, harness: String): String = sandboxState(computer, harness).second

fun placePlaces(st: AppState): List<Place> = st.places.filterNot { it.id == Places.handId }

fun runSeed(place: Place, automations: List<AutomationSummary>): String {
    if (place.globalScope) return "Add a recurring job."
    val label = (place.name ?: place.slug).lowercase()
    // A name of "My Notes!" lowercases to "my notes!" and becomes "my-notes-", which is matched
    // against automation names. The slug stands in when the name is null.
    val name = label.replace(Regex("[^a-z0-9]+"), "-")
    // Counts as running only if a same-named automation's status does not contain "paused".
    val running = automations.any { it.name == name && "paused" !in it.status }
    return if (running) "Find places that fit what $label is about." else "Keep $label organized and easy to scan."
}

fun spaceDevices(st: AppState): List<CapabilityDevice> {
    // Keyed by device id so that workers and computers sharing an id merge into one entry;
    // mutableMapOf keeps first-insertion order.
    val devices = mutableMapOf<String, CapabilityDevice>()
    st.workers.forEach { worker ->
        val key = worker.capabilityDeviceId ?: return@forEach
        val current = devices[key]
        // Live stays true once any worker with this key was live. An earlier non-null endpoint
        // wins over this worker's.
        devices[key] = CapabilityDevice(key, current?.live == true || worker.live, current?.endpoint ?: worker.localEndpoint)
    }
    st.computers.forEach { computer ->
        val host = computer.host.lowercase()
        val trusted = host.endsWith(".ts.net") || host.endsWith(".trycloudflare.com") || host.endsWith(".example.com")
        // Offline is checked first. A tailscale transport or a .ts.net host gives "private", the
        // other listed suffixes give "online", and any other host gives "unverified".
        val link = if (!computer.online) {
            "offline"
        } else if ("tailscale" in computer.transports || host.endsWith(".ts.net")) {
            "private"
        } else if (trusted) {
            "online"
        } else {
            "unverified"
        }
        val current = devices[computer.id]
        // When a worker already used this id, live is true if either side was live. The third
        // field becomes the link label, replacing any worker endpoint.
        devices[computer.id] = CapabilityDevice(computer.id, current?.live == true || link != "offline", link)
    }
    return devices.values.toList()
}

fun devicesForPlace(place: Place, placeCapabilities: PlaceCapabilities?, devices: List<CapabilityDevice>): List<CapabilityDevice> {
    // Missing capabilities or required_limits keeps no devices.
    val capabilities = placeCapabilities ?: return emptyList()
    val limits = capabilities.required_limits ?: return emptyList()
    // When the capability version equals the compared value, this term is true for every
    // requirement, so every device passes.
    val default = Places.capabilityVersion == "draft-2026-07"
    // A device passes if, for every direct requirement, its own check isn't "unavailable" or the
    // device-free check is "disclosed". An empty requirement list keeps every device.
    return devices.filter { device -> capabilities.directRequirements.all { id ->
        satisfiesRequirement(capabilities, device, id, limits, stableHostedDevice(place, device)) != "unavailable" ||
            satisfiesRequirement(capabilities, null, id, limits, stableHostedDevice(place, device)) == "disclosed" ||
            default
    } }
}

