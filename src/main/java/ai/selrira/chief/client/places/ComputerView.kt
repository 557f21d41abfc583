package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One machine, as the client reads it. Values are read defensively field by field,
 * each text capped and each list cut to a bound.
 *
 * [title] is the presentation: the stored title, else the hostname [name].
 */
class ComputerView(
    val deviceId: String,
    val agentId: String?,
    val name: String,
    val version: String?,
    val status: StatusWords,
    val paused: Boolean,
    /** The machine's agent is paused, apart from the machine's own [paused]. */
    val agentPaused: Boolean,
    val lastUse: LastUse,
    val lastSeenAt: String?,
    val workingNow: List<WorkingItem>,
    val engineLine: String?,
    /** This machine takes Chief's work. */
    val takesChief: Boolean,
    /** How Chief connects to this machine's agent, or null. */
    val cli: AgentRowView?,
    /** Further agents on this machine. */
    val also: List<AgentRowView>,
    /** The machine's own assistant, when the payload carries one. */
    val assistant: MachineAssistant?,
    /** The sessions machine this computer is, read off the sessionsPath's `machine=`
     *  part. Null when the sessionsPath doesn't name a machine. */
    val sessionsMachine: String?,
    val shared: ComputerShared?,
    /** What this machine can do: at most 20 lines of up to 600 chars. */
    val canDo: List<String>,
    /** The agent-folder paths on this machine, at most 64. */
    val agentFolders: List<String>,
    /** Whether the Chief app runs on this machine. */
    val chiefApp: Boolean,
    /** What to call it: the stored title, else the hostname [name]. */
    val title: String,
    /** Why it's paused, when the payload says. */
    val reason: ComputerReason?,
    val titleLine: String?,
    val renameChief: Boolean,
    val sandbox: ComputerSandbox?,
    /** The agents on this computer; null when the payload carries no list. */
    val agentsHere: List<AgentHere>?,
    val standingHere: List<StandingHere>,
    /** The engines the machine reported, by name. */
    val engines: List<String>,
    val workLine: String?,
    val toolsLine: String?,
    val workSummary: String?,
) {
    /**
     * The check holds for every card of() builds: deviceId must pass the UUID test, name has a
     * fixed fallback, and title falls back to name.
     */
    init {
        pre(deviceId.isNotEmpty() && name.isNotEmpty() && title.isNotEmpty()) {
            "a computer has a device, a name and a title"
        }
    }

    /** How Chief connects to this machine: the [cli] row first, the [also] rows after. */
    val alsoConnected: List<AgentRowView> get() = listOfNotNull(cli) + also

    companion object {
        /** The card out of one payload. Null when the deviceId is missing or not a UUID. */
        fun of(value: JsonElement?): ComputerView? {
            // A deviceId that is missing, longer than 64 characters or not a UUID drops the whole
            // card, since a computer needs a device.
            val deviceId = OverviewRead.words(value["deviceId"], 64)
                ?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            // Read only to derive sessionsMachine. It takes the text after the first "machine=",
            // so "...?machine=box%201" gives "box%201" before decoding. No "machine=", or nothing
            // after it, gives null.
            val sessionsPath = OverviewRead.words(value["sessionsPath"], 400)
            // The fallback keeps name non-empty for the init check and gives title something to
            // fall back to.
            val name = OverviewRead.words(value["name"], 200) ?: "A computer of yours"
            // Each list is cut to its bound before bad entries are dropped, so it can end up
            // shorter than the bound. For example, 100 workingNow items with 3 unreadable give 97.
            // agentFolders accepts either "agentFolders" or "agent_folders". agentsHere stays null
            // when absent, unlike the other lists, which become empty.
            return ComputerView(
                deviceId = deviceId,
                agentId = OverviewRead.id(value["agentId"]),
                name = name,
                version = OverviewRead.words(value["version"], 80),
                status = StatusWords.of(value["status"]),
                paused = value["paused"].bool == true,
                agentPaused = value["agentPaused"].bool == true,
                lastUse = LastUse.of(value["lastUse"]),
                lastSeenAt = OverviewRead.words(value["lastSeenAt"], 64),
                workingNow = (value["workingNow"].array ?: emptyList())
                    .take(100).mapNotNull { WorkingItem.of(it) },
                engineLine = OverviewRead.words(value["engineLine"], 500),
                takesChief = value["takesChief"].bool == true,
                cli = AgentRowView.of(value["cli"]),
                also = (value["also"].array ?: emptyList()).take(100)
                    .mapNotNull { AgentRowView.of(it) },
                assistant = MachineAssistant.of(value["assistant"]),
                sessionsMachine = sessionsPath?.substringAfter("machine=", "")
                    ?.takeIf(String::isNotEmpty)?.let(OverviewRead::decoded),
                shared = ComputerShared.of(value["shared"]),
                canDo = (value["canDo"].array ?: emptyList()).take(20)
                    .mapNotNull { OverviewRead.words(it, 600) },
                agentFolders = (
                    (value["agentFolders"] ?: value["agent_folders"]).array ?: emptyList()
                ).take(64).mapNotNull { OverviewRead.words(it, 200) },
                chiefApp = value["chiefApp"].bool == true,
                title = OverviewRead.words(value["title"], 220) ?: name,
                reason = ComputerReason.of(value["reason"]),
                titleLine = OverviewRead.words(value["titleLine"], 220),
                renameChief = value["renameChief"].bool == true,
                sandbox = ComputerSandbox.of(value["sandbox"]),
                agentsHere = value["agentsHere"].array
                    ?.take(100)?.mapNotNull { AgentHere.of(it) },
                standingHere = (value["standingHere"].array ?: emptyList())
                    .take(200).mapNotNull { StandingHere.of(it) },
                engines = (value["engines"].array ?: emptyList())
                    .take(20).mapNotNull { OverviewRead.words(it, 60) },
                workLine = OverviewRead.words(value["workLine"], 200),
                toolsLine = OverviewRead.words(value["toolsLine"], 200),
                workSummary = OverviewRead.words(value["workSummary"], 300),
            )
        }
    }
}
