/*
 * Turns computer, machine, sandbox and grant records into short display strings for the computer
 * pages and deck rows. It also builds one settings change in workChange. Most text functions
 * assemble optional pieces, join them with " · " or commas, and pass the result through a
 * postcondition check before returning it, so an empty label fails the contract instead of
 * reaching the screen. reachRow builds on reach; lent and sandboxLine format memory through gb;
 * facts shows browser sites through host. The object keeps no state of its own.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentHere
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerSandbox
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.MachineWorkChange
import ai.selrira.chief.client.places.SandboxLent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.net.URI
import java.net.URISyntaxException
import java.time.Instant

object ComputerWords {
    fun agentHere(agent: AgentHere): String {
        // When what is empty or only repeats the name, the line stands alone; otherwise what
        // leads, e.g. "Helper · line". In the first case the postcondition rests on line being
        // non-empty.
        val words = if (agent.what.isEmpty() || agent.what == agent.name) {
            agent.line
        } else {
            "${agent.what} · ${agent.line}"
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    fun diagnostics(c: ComputerView): String {
        val words = c.toolsLine?.let { "Diagnostics & installed tools · $it" }
            ?: "Diagnostics & installed tools"
        check(
            ContractKind.POSTCONDITION,
            words.startsWith("Diagnostics & installed tools")
        ) { "the fold's label" }
        return words
    }

    /**
     * Lines come in a fixed order: availability, one per account provider, browser, then CLIs.
     * "Nothing reported yet" fills an empty list, so callers always get at least one line.
     */
    fun facts(machine: FleetMachine): List<String> {
        val out = mutableListOf<String>()
        // Availability words are shown as the server sends them.
        machine.availability?.let { availability ->
            availability.get("words").string?.let { out.add("Availability: $it") }
            // These two lines appear only when availability is present; any monitoring value other
            // than "observed", including a missing one, reads as unavailable.
            if (availability.get("monitoring").string == "observed") {
                out.add("Power monitoring: available")
            } else {
                out.add("Power monitoring: unavailable")
            }
        }
        // Accounts without a provider group under "account". Providers are sorted so rows keep a
        // stable order. Each provider's names are de-duplicated and sorted through toSortedSet, so
        // two accounts with the same identity show once. A provider with no observed account or
        // identity reads "signed in". RunWords.profile gives the label, with the raw provider as
        // fallback.
        machine.accounts.groupBy { it.provider ?: "account" }
            .keys.sorted()
            .forEach { provider ->
                val names = machine.accounts.filter { (it.provider ?: "account") == provider }
                    .mapNotNull { it.observedAccount ?: it.identity }
                    .toSortedSet().joinToString(", ")
                out.add("${RunWords.profile(provider) ?: provider}: ${names.ifEmpty { "signed in" }}")
            }
        machine.browser?.let { browser ->
            val granted = browser.sites.filter { it.second == true }.map { host(it.first) ?: it.first }
            // The chrome_codex_extension route has a fixed label. Other routes show underscores as
            // spaces, e.g. "some_route" becomes "some route", and no route at all reads "Browser".
            val prefix = if (browser.route == "chrome_codex_extension") {
                "Chrome via Codex"
            } else {
                browser.route?.replace("_", " ") ?: "Browser"
            }
            // Only an explicit false marks the extension unreachable; null adds nothing.
            val reachability = if (browser.extensionHostReachable == false) {
                " (extension unreachable)"
            } else {
                ""
            }
            out.add("$prefix$reachability: ${granted.ifEmpty { listOf("no sites observed") }.joinToString(", ")}")
        }
        // A CLI is listed unless present is explicitly false, with its version after a space when
        // known.
        val clis = machine.clis.filter { it.present != false }
            .map { cli -> cli.version?.let { "${cli.name} $it" } ?: cli.name }
        if (clis.isNotEmpty()) out.add("CLIs: ${clis.joinToString(", ")}")
        if (out.isEmpty()) out.add("Nothing reported yet")
        val lines = out.toList()
        check(ContractKind.POSTCONDITION, lines.isNotEmpty()) { "at least one line" }
        return lines
    }

    // The observation's own words when there are any; otherwise when it was
    // last seen, or that it hasn't been seen yet.
    fun lastSeen(c: ComputerView, now: Instant = Instant.now()): String {
        // When the observation has no words and AgentsPlaceApi.time gives null for lastSeenAt, the
        // text falls back to "Not seen yet".
        val words = c.lastUse.words?.replaceFirstChar { it.uppercase() }
            ?: (AgentsPlaceApi.time(c.lastSeenAt)
                ?.let { "Last seen ${AgentPageWords.short(it, now)} ago" }
                ?: "Not seen yet")
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // What a lend offers in one sentence: the bounds, the ask-first
    // condition, who it is offered to.
    fun lent(lent: SandboxLent): String {
        // The singular is used only for exactly 1, so zero reads "0 CPUs". Example: 2 CPUs, 4.0 GB
        // memory, 20.5 GB disk, 30 minutes, 1 run, asksFirst, 3 people gives "Up to 2 CPUs, 4 GB
        // of memory, 20.5 GB of disk and 30 minutes a run · 1 run an hour, asking you first · 3
        // people".
        val cpus = if (lent.cpus == 1) "1 CPU" else "${lent.cpus} CPUs"
        val perHour = if (lent.runsPerHour == 1) "1 run an hour" else "${lent.runsPerHour} runs an hour"
        val person = if (lent.people == 1) "1 person" else "${lent.people} people"
        val words = "Up to $cpus, ${gb(lent.memoryGb)} GB of memory, ${gb(lent.diskGb)} GB of disk and " +
            "${lent.minutes} minutes a run · $perHour${if (lent.asksFirst) ", asking you first" else ""} · $person"
        check(ContractKind.POSTCONDITION, words.startsWith("Up to ")) { "words" }
        return words
    }

    // The deck's permissions line: what it can reach, whether it lends
    // sandboxed, and its shell.
    internal fun permissions(
        c: ComputerView,
        grant: GrantKeys,
        settled: Boolean
    ): String {
        // Once the grant has been read for a computer with an agent, the reads part counts its
        // connections. Before the grant is read, it shows "All connections" only when settled and
        // is left out otherwise. With no agent it is always left out.
        val reads = if (c.agentId != null && grant.read) {
            if (grant.all) {
                "All connections"
            } else {
                if (grant.names.isEmpty()) {
                    "No connections"
                } else {
                    "Only ${grant.names.size} ${if (grant.names.size == 1) "connection" else "connections"}"
                }
            }
        } else {
            if (c.agentId != null && settled) "All connections" else null
        }
        // There is no lends part without a sandbox record. A sandbox reads ready if anything is
        // lent or it is available. The "older than Sandboxed" reason, matched ignoring case, is
        // the only reason with its own wording.
        val lends = c.sandbox?.let {
            if (it.lent.isNotEmpty() || it.available) {
                "Sandboxed ready"
            } else {
                if (it.why?.contains("older than Sandboxed", ignoreCase = true) == true) {
                    "Needs a newer Chief"
                } else {
                    "Sandboxed not offered"
                }
            }
        }
        val shell = if (c.shared?.shellState == "on") "Shell on" else "Shell off"
        // listOfNotNull drops the missing parts; the shell part is always there, so the joined
        // text is never empty.
        val words = listOfNotNull(reads, lends, shell).joinToString(" · ")
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // Which of your connections the agent reaches, and which stay off.
    internal fun reach(grant: GrantKeys, keys: List<AgentKey>, settled: Boolean): String {
        // An unread grant reads as all connections once settled, the same way reachesAll treats
        // it; before that a placeholder shows.
        val words = if (!grant.read) {
            if (settled) "All your connections" else "Reading what it can reach…"
        } else if (grant.all) {
            "All your connections"
        } else if (grant.names.isEmpty()) {
            "None of your connections"
        } else {
            val named = grant.names.joinToString(", ")
            // Keys without a keyId are skipped. The rest, if absent from grant.ids, are named as
            // staying off. With names "Mail" and left Drive, Docs, Chat this gives "Mail · Drive,
            // Docs and Chat stay off".
            val left = keys.filter { key -> key.keyId != null && key.keyId !in grant.ids }.map { it.title }
            "$named${if (left.isEmpty()) "" else " · ${if (left.size == 1) left[0] else "${left.dropLast(1).joinToString(", ")} and ${left.last()}"} stay off"}"
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // The deck row's fuller sentence: reach, then gives vs asks.
    internal fun reachRow(grant: GrantKeys, keys: List<AgentKey>, settled: Boolean): String {
        // Only a grant that has been read and does not ask first gets the without-asking wording;
        // an unread grant falls to the asking wording.
        val how = if (grant.read && !grant.asksFirst) {
            "gives out caps without asking"
        } else {
            "asks you before giving anyone a cap"
        }
        val words = "${reach(grant, keys, settled)} · $how"
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // Whether this computer can lend itself sandboxed, and why not when it can't.
    fun sandbox(sandbox: ComputerSandbox, name: String): String {
        pre(name.isNotEmpty()) { "a computer, by name" }
        val words = if (sandbox.available) {
            "$name can lend itself sandboxed: each run gets a workspace of its own here, with nothing of yours, and reaches the internet only through Chief."
        } else {
            "Sandboxed isn't offered on $name: ${sandbox.why ?: "Chief can't tell yet whether it can sandbox a run."}"
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // One line for the sandbox: the first lend, or whether sandboxing is on offer.
    fun sandboxLine(sandbox: ComputerSandbox, name: String): String {
        pre(name.isNotEmpty()) { "a computer, by name" }
        // Only the first lend is described and the rest are counted, so three lends add " · 2
        // more".
        val first = sandbox.lent.firstOrNull()
        val words = if (first != null) {
            val cpus = if (first.cpus == 1) "1 CPU" else "${first.cpus} CPUs"
            val more = if (sandbox.lent.size > 1) " · ${sandbox.lent.size - 1} more" else ""
            "For ${first.label} · up to $cpus and ${gb(first.memoryGb)} GB a run$more"
        } else if (sandbox.available) {
            "Available · isolated workspaces · nothing lent yet"
        } else {
            val reason = sandbox.why
            if (reason?.contains("older than Sandboxed", ignoreCase = true) == true) {
                "Needs a newer Chief here"
            } else {
                "Not offered here"
            }
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    fun sharedLine(c: ComputerView): String {
        // A missing shared record or folder list counts as zero folders.
        val folders = c.shared?.folders?.size ?: 0
        val foldersText = if (folders == 0) {
            "No folders shared"
        } else {
            if (folders == 1) "1 folder shared" else "$folders folders shared"
        }
        // Only the exact state "on" counts as on; any other or missing state reads as off.
        val shellText = if (c.shared?.shellState == "on") {
            "Shell is on"
        } else {
            "Shell is off (turn on from this computer)"
        }
        val words = "$foldersText · $shellText"
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // The version, then the health or else the joined agents' names.
    fun system(key: SystemKey): String {
        // Health words from AgentSystemWords take precedence. Without them, the joined agents'
        // shown names are used, or a placeholder when none have joined. The version gets a "v"
        // prefix and is left out when null.
        val names = AgentSystemWords.health(key)
            ?: key.agents.filter { it.joined }.joinToString(", ") { it.shownName }
                .ifEmpty { "No agents added yet" }
        val words = listOfNotNull(key.version?.let { "v$it" }, names).joinToString(" · ")
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    fun takes(machine: FleetMachine, standing: List<AgentSummary>): String {
        // Agents whose work runs here; with no work settings, every agent counts.
        val agentsWith = standing.count { agent -> machine.work?.runs(agent.id) ?: true }
        // Without work settings the assistant and waking pieces default to on. After joining, the
        // first letter is uppercased, so with the assistant off the text reads e.g. "Waking idle
        // sessions · 1 agent with a job".
        val pieces = listOfNotNull(
            if (machine.work?.takesAssistant ?: true) "Your assistant" else null,
            if (machine.work?.wakesSessions ?: true) "waking idle sessions" else null,
            if (agentsWith == 0) null else if (agentsWith == 1) "1 agent with a job"
                else "$agentsWith agents with a job"
        )
        val words = if (pieces.isEmpty()) {
            "No work here"
        } else {
            pieces.joinToString(" · ").replaceFirstChar { it.uppercase() }
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }

    // Only what differs from the machine's current work settings goes into the change.
    fun workChange(
        machine: FleetMachine,
        standing: List<AgentSummary>,
        originalOn: Set<String>,
        original: Boolean,
        originalWorkers: Boolean,
        on: Set<String>
    ): MachineWorkChange {
        // Ids are lowercased before the lookups in on and originalOn, so those sets are matched in
        // lowercase, while each Switch keeps the agent's own id. Each standing entry yields at
        // most one switch.
        val agents = standing.mapNotNull { agent ->
            val id = agent.id.lowercase()
            val now = id in on
            if (now != (id in originalOn)) MachineWorkChange.Switch(agent.id, now) else null
        }
        // The machine's current flags default to true when it has no work settings. A null field
        // means no change for that flag.
        val change = MachineWorkChange(
            if (original == (machine.work?.takesAssistant ?: true)) null else original,
            if (originalWorkers == (machine.work?.wakesSessions ?: true)) null else originalWorkers,
            agents
        )
        check(ContractKind.POSTCONDITION, change.agents.size <= standing.size) {
            "at most one switch per standing agent"
        }
        return change
    }

    fun pause(name: String): String {
        pre(name.isNotEmpty()) { "a computer, by name" }
        return "Pause Chief on $name"
    }

    fun resume(name: String): String {
        pre(name.isNotEmpty()) { "a computer, by name" }
        return "Resume Chief on $name"
    }

    fun permissionsOn(name: String): String {
        pre(name.isNotEmpty()) { "a computer, by name" }
        return "Permissions & sharing on $name"
    }

    // Whether the agent reaches every connection: it has an agent, and its
    // grant is not yet read or covers them all.
    internal fun reachesAll(c: ComputerView, grant: GrantKeys): Boolean {
        return c.agentId != null && (!grant.read || grant.all)
    }

    fun setup(words: String): String {
        pre(words.isNotEmpty()) { "what it still needs" }
        // The first letter is lowercased so a sentence-case phrase reads mid-line: "Needs sign-in"
        // becomes "Installed here · needs sign-in".
        return "Installed here · ${words.replaceFirstChar { word -> word.lowercase() }}"
    }

    // The pause time, when one was set, is the only variable part.
    fun pausedLine(machine: FleetMachine?): String =
        machine?.work?.pausedUntilDate?.let { "Paused until ${AgentsWords.time(it)}" } ?: "Paused"

    fun notUsable(c: ComputerView): String? {
        // Harnesses that are not both runnable and usable are listed, with their versions when
        // known. The result is null when none qualify or the assistant or its harnesses are
        // missing, so callers can drop the line.
        val broken = c.assistant?.harnesses?.let { harnesses ->
            harnesses.filterNot { it.runnable && it.usable }
                .map { harness -> harness.version?.let { "${harness.name} $it" } ?: harness.name }
        } ?: emptyList()
        return broken.ifEmpty { null }?.let { "Also on ${c.name}, not usable yet: ${broken.joinToString(", ")}" }
    }

    // Rounded to one tenth; whole numbers drop the decimal.
    fun gb(value: Double): String {
        // Math.round gives whole tenths as a Long. 2.04 becomes 20, then 2.0, which equals its
        // rint and prints "2"; 2.06 becomes 21, then 2.1, and prints "2.1".
        val tenths = Math.round(value * 10) / 10.0
        return if (tenths == Math.rint(tenths)) {
            tenths.toLong().toString()
        } else {
            tenths.toString()
        }
    }

    // The host of a site's URL, or null when it has none or can't be parsed.
    fun host(url: String): String? =
        try {
            // A string that parses but has no authority, such as a bare hostname without a scheme,
            // gives a null host rather than an exception.
            URI(url).host
        } catch (e: URISyntaxException) {
            null
        }
}
