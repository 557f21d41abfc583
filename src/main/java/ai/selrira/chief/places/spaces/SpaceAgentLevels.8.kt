package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate

/**
 * Null levels give an empty list. The space's own agent comes first, then the other agents,
 * keeping only those whose runs flag is set.
 */
fun spaceLevels(levels: SpaceAgentLevels?, name: String): List<SpaceAgentChoice> {
    if (levels == null) return emptyList()
    val all = listOf(levels.self) + levels.agents
    return all.filter { it.runs }
}

/**
 * A choice with no computerId yields null, as does an id that matches no listed computer.
 */
fun levelComputer(levels: SpaceAgentLevels, choice: SpaceAgentChoice): SpaceLevelComputer? {
    val id = choice.computerId ?: return null
    return levels.computers.find { it.id == id }
}

/**
 * A non-null permission overrides capability. The result is true only when that value is
 * "owner_present".
 */
fun levelAsks(choice: SpaceAgentChoice): Boolean =
    (choice.permission ?: choice.capability) == "owner_present"

@Composable
fun SandboxSettings(
    agent: SpaceAgentChoice,
    levels: SpaceAgentLevels,
    computerId: String?,
    setComputer: (SpaceLevelComputer) -> Unit,
    cpus: String,
    setCpus: (String) -> Unit,
    memory: String,
    setMemory: (String) -> Unit,
    minutes: String,
    setMinutes: (String) -> Unit,
    disk: String,
    setDisk: (String) -> Unit,
    runs: String,
    setRuns: (String) -> Unit,
    asksFirst: Boolean,
    setAsksFirst: (Boolean) -> Unit,
    dated: Boolean,
    setDated: (Boolean) -> Unit,
    until: LocalDate?,
    pickDate: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
        SpaceSectionLabel("Computer", required = true)
        // Every computer is listed, but ones whose sandbox can't run this harness are disabled and
        // show the reason from sandboxNote.
        if (agent.pickComputer) {
            if (levels.computers.isEmpty()) {
                ChiefText(
                    "None of your computers can take work yet.",
                    color = Chief.colors.textSecondary,
                    style = ChiefType.small.at(13f),
                )
            }
            levels.computers.forEach { computer ->
                ChoiceRow(
                    title = computer.label,
                    body = sandboxNote(computer, agent.harness),
                    selected = computerId == computer.id,
                    enabled = computer.sandboxRuns(agent.harness),
                    onClick = { setComputer(computer) },
                )
            }
        } else {
            ChiefText(
                agent.computer ?: "The computer it runs on",
                color = Chief.colors.text,
                style = ChiefType.ui.at(14f),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            LimitField("CPUs", cpus, setCpus, decimal = false, modifier = Modifier.weight(1f))
            LimitField("Memory, GB", memory, setMemory, decimal = true, modifier = Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            LimitField("Minutes a run", minutes, setMinutes, decimal = false, modifier = Modifier.weight(1f))
            LimitField("Disk, GB", disk, setDisk, decimal = true, modifier = Modifier.weight(1f))
        }
        RunSettings(runs, setRuns, asksFirst, setAsksFirst, dated, setDated, until, pickDate)
    }
}

/**
 * The order of checks matters. A runtime mismatch is reported before offline status, so an offline
 * computer with the wrong runtime gets the sign-in message. The note is empty when the sandbox
 * runs or no reason applies.
 */
fun sandboxState(computer: SpaceLevelComputer, harness: String): Pair<Boolean, String> {
    if (computer.sandboxRuns(harness)) return true to ""
    if (computer.runtimeId != harness) {
        val mine = computer.runtimes.find { it.harness == harness }
        return false to if (mine == null) "It doesn't sign in with this agent." else "It doesn't sign in with this agent in this sandbox."
    }
    if (!computer.online) return false to "It's offline."
    return false to ""
}

fun sandboxNote(computer: SpaceLevelComputer, harness: String): String = sandboxState(computer, harness).second

fun placePlaces(st: AppState): List<Place> = st.places.filterNot { it.id == Places.handId }

fun runSeed(place: Place, automations: List<AutomationSummary>): String {
    if (place.globalScope) return "Add a recurring job."
    val label = (place.name ?: place.slug).lowercase()
    // Each run of characters other than letters and digits becomes one dash, so "my notes!"
    // becomes "my-notes-". An automation counts as running unless its status contains "paused".
    val name = label.replace(Regex("[^a-z0-9]+"), "-")
    val running = automations.any { it.name == name && "paused" !in it.status }
    return if (running) "Find places that fit what $label is about." else "Keep $label organized and easy to scan."
}

fun spaceDevices(st: AppState): List<CapabilityDevice> {
    // Workers fill the map first, keyed by id in first-seen order. A computer with the same id
    // then replaces the endpoint with its link label, but stays live if any earlier entry was
    // live.
    val devices = mutableMapOf<String, CapabilityDevice>()
    st.workers.forEach { worker ->
        val key = worker.capabilityDeviceId ?: return@forEach
        val current = devices[key]
        devices[key] = CapabilityDevice(key, current?.live == true || worker.live, current?.endpoint ?: worker.localEndpoint)
    }
    st.computers.forEach { computer ->
        val host = computer.host.lowercase()
        val trusted = host.endsWith(".ts.net") || host.endsWith(".trycloudflare.com") || host.endsWith(".example.com")
        // Offline wins first. A tailscale transport or a .ts.net host gives "private" even though
        // .ts.net is also in the trusted list.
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
        devices[computer.id] = CapabilityDevice(computer.id, current?.live == true || link != "offline", link)
    }
    return devices.values.toList()
}

fun devicesForPlace(place: Place, placeCapabilities: PlaceCapabilities?, devices: List<CapabilityDevice>): List<CapabilityDevice> {
    val capabilities = placeCapabilities ?: return emptyList()
    val limits = capabilities.required_limits ?: return emptyList()
    // When this flag holds, every device passes. With no direct requirements, every device also
    // passes.
    val default = Places.capabilityVersion == "draft-2026-07"
    return devices.filter { device -> capabilities.directRequirements.all { id ->
        satisfiesRequirement(capabilities, device, id, limits, stableHostedDevice(place, device)) != "unavailable" ||
            satisfiesRequirement(capabilities, null, id, limits, stableHostedDevice(place, device)) == "disclosed" ||
            default
    } }
}
