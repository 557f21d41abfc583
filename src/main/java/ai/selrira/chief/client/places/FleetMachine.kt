package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One machine, as a place reads it. */
class FleetMachine(
    val deviceId: String,
    val name: String?,
    val version: String?,
    val online: Boolean?,
    val state: String?,
    val platform: String?,
    val appVersion: String?,
    val lastSeenAt: String?,
    val lastClaimAt: String?,
    val claimedWithin90s: Boolean?,
    val observedAt: String?,
    val accounts: List<Account>,
    val clis: List<Cli>,
    val browser: Browser?,
    /** The run entries, kept as they were sent. */
    val runs: List<JsonElement>,
    val work: MachineWork?,
    val assistant: MachineAssistant?,
    val availability: JsonElement?,
) {
    /**
     * Building a machine directly with an empty device id fails this precondition; `of` screens
     * the same case and returns null instead.
     */
    init {
        pre(deviceId.isNotEmpty()) { "a machine has a device id" }
    }

    /** The machine's browser route and the sites it reports. */
    class Browser(
        val route: String?,
        val extensionHostReachable: Boolean?,
        val sites: List<Pair<String, Boolean?>>,
    )

    /** An account the machine reports. */
    class Account(val provider: String?, val identity: String?, val observedAccount: String?, val signedIn: Boolean?)

    /** A CLI the machine reports. */
    class Cli(val name: String, val version: String?, val present: Boolean?)

    /** Whether the machine is online: `online`, else `claimedWithin90s`, else `state == "online"`. */
    val isOnline: Boolean get() = online ?: claimedWithin90s ?: (state == "online")

    /** The machine's name, or a neutral line when it has none. */
    val title: String get() = AgentsPlaceApi.words(name) ?: "A machine of yours"

    /** Whether the machine's work is paused; false when no work is reported. */
    val isPaused: Boolean get() = work?.isPaused ?: false

    companion object {
        /** Null when `deviceId` is missing or empty. */
        fun of(value: JsonElement): FleetMachine? {
            // Checked before construction so a bad entry comes back as null rather than failing
            // `pre` in init.
            val deviceId = value["deviceId"]?.string?.takeIf { it.isNotEmpty() } ?: return null
            // `browser` is read only when it is an object.
            val browser = value["browser"]?.takeIf { it.obj != null }?.let { obj: JsonElement ->
                FleetMachine.Browser(
                    route = obj["route"]?.string,
                    extensionHostReachable = obj["extensionHostReachable"]?.bool,
                    // Sites without an `origin` are dropped.
                    sites = obj["sites"]?.array.orEmpty()
                        .mapNotNull { site ->
                            site["origin"]?.string?.let { origin -> origin to site["signedIn"]?.bool }
                        },
                )
            }
            // Only `deviceId` is required; every other field is null or an empty list when
            // missing, and `runs` and `availability` are kept unparsed.
            return FleetMachine(
                deviceId = deviceId,
                name = value["name"]?.string,
                version = value["version"]?.string,
                online = value["online"]?.bool,
                state = value["state"]?.string,
                platform = value["platform"]?.string,
                appVersion = value["appVersion"]?.string,
                lastSeenAt = value["lastSeenAt"]?.string,
                lastClaimAt = value["lastClaimAt"]?.string,
                claimedWithin90s = value["claimedWithin90s"]?.bool,
                observedAt = value["observedAt"]?.string,
                accounts = value["accounts"]?.array.orEmpty().mapNotNull { account ->
                    // Entries that are not objects are dropped.
                    account.obj?.let {
                        // Fields are read from `account` itself; an empty object still yields an
                        // Account with all four fields null.
                        FleetMachine.Account(
                            provider = account["provider"]?.string,
                            identity = account["identity"]?.string,
                            observedAccount = account["observedAccount"]?.string,
                            signedIn = account["signedIn"]?.bool,
                        )
                    }
                },
                clis = value["clis"]?.array.orEmpty().mapNotNull { cli ->
                    // Rows without a `name` are dropped.
                    cli["name"]?.string?.let {
                        // Only `name` is needed; `version` and `present` stay null when absent.
                        FleetMachine.Cli(
                            name = it,
                            version = cli["version"]?.string,
                            present = cli["present"]?.bool,
                        )
                    }
                },
                browser = browser,
                runs = value["runs"]?.array.orEmpty(),
                work = MachineWork.of(value["work"]),
                assistant = MachineAssistant.of(value["assistant"]),
                availability = value["availability"],
            )
        }
    }
}
