/*
 * Sorts keys into accounts, agents and computers sections and builds the status and one-line
 * description shown for each key. status derives a ConnectionStatus from a row's enabled flag,
 * health and state, branching by group. facts either returns the server's ConnectionFacts or
 * assembles one from the row, status and group. sections calls facts on every listed key, pairs
 * computer keys with the machine list and groups any leftovers into computer entries built by
 * computer. Postconditions check that a fix is present exactly while broken and that each listed
 * key is placed once.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ComputerFacts
import ai.selrira.chief.client.places.ConnectionFacts
import ai.selrira.chief.client.places.ConnectionFix
import ai.selrira.chief.client.places.ConnectionGroup
import ai.selrira.chief.client.places.ConnectionStatus
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * Where a key belongs and what it says about itself.
 *
 * When the server sent a [ConnectionFacts] for a key, [facts] returns
 * it unchanged; otherwise the facts are built from the key's own row.
 */
internal object ConnectionRules {

    /** Which section a key belongs in. */
    fun groupOf(row: KeyRow): ConnectionGroup = when (row.kind) {
        // Every kind other than LOCAL and AGENT_SYSTEM, including PRACTICE, MCP and CONNECTOR,
        // falls into ACCOUNTS, where status and facts then single some of them out.
        KeyKind.LOCAL -> ConnectionGroup.COMPUTERS
        KeyKind.AGENT_SYSTEM -> ConnectionGroup.AGENTS
        else -> ConnectionGroup.ACCOUNTS
    }

    /** Memory and conversations keys are not listed here. */
    fun listed(row: KeyRow): Boolean =
        row.kind != KeyKind.MEMORY && row.kind != KeyKind.CONVERSATIONS

    /** What works today, from the account's own facts. */
    fun status(row: KeyRow, now: Instant): ConnectionStatus {
        // A disabled key is PAUSED before its group is looked at, so even a computer reporting
        // "reading" shows as paused.
        if (!row.enabled) return ConnectionStatus.PAUSED
        // ok stays null when no health was sent; the branches below treat null differently from
        // false.
        val ok = row.summary.health?.ok
        return when (groupOf(row)) {
            // Computer status rests only on the local health string; a missing or unknown string
            // reads as NOT_CHECKED.
            ConnectionGroup.COMPUTERS -> when (row.local?.health) {
                "reading" -> ConnectionStatus.READING
                "running_not_read" -> ConnectionStatus.NOT_WORKING
                "off", "disabled" -> ConnectionStatus.PAUSED
                else -> ConnectionStatus.NOT_CHECKED
            }
            // An agent counts as running unless health is explicitly false, so a null ok gives
            // RUNNING.
            ConnectionGroup.AGENTS -> if (ok == false) ConnectionStatus.NOT_WORKING
                else ConnectionStatus.RUNNING
            ConnectionGroup.ACCOUNTS -> {
                val state = row.state(now)
                when {
                    // Sign-in checks come before failure checks, so an Expired key whose health is
                    // false still reads NEEDS_SIGN_IN. A "warn" message only counts when its text
                    // matches SIGN_IN, e.g. "Please reconnect"; other warnings fall through.
                    state == KeyState.Expired ||
                        state == KeyState.NeedsReconnecting ||
                        (state is KeyState.Said && state.kind == "warn" &&
                            SIGN_IN.containsMatchIn(state.said)) ->
                        ConnectionStatus.NEEDS_SIGN_IN
                    ok == false || state == KeyState.NotWorking ||
                        (state is KeyState.Said && state.kind == "bad") ->
                        ConnectionStatus.NOT_WORKING
                    ok == true -> ConnectionStatus.WORKS
                    // Practice keys read WORKS even when they are testable and not yet checked.
                    row.kind == KeyKind.PRACTICE -> ConnectionStatus.WORKS
                    // A key that can be tried but has not been reads "Not checked".
                    row.summary.testable -> ConnectionStatus.NOT_CHECKED
                    else -> ConnectionStatus.WORKS
                }
            }
        }
    }

    /**
     * The key's sentence: the server's own when it sent one, otherwise
     * built here from the row.
     */
    fun facts(row: KeyRow, now: Instant): ConnectionFacts {
        // Server-sent facts are returned as they are, so the postcondition below only covers facts
        // built here.
        row.summary.connection?.let { return it }
        val group = groupOf(row)
        val status = status(row, now)
        val (name, works) = when (group) {
            ConnectionGroup.COMPUTERS -> {
                // Example: device "studio" with 2 folders gives "On studio · 2 folders"; with no
                // device, no machine and no folders the text is empty and the title is used
                // instead.
                val folders = row.local?.folders?.size ?: 0
                val host = row.local?.device ?: row.machine
                val works = listOfNotNull(
                    host?.let { "On $it" },
                    if (folders > 0) "$folders folder${if (folders == 1) "" else "s"}" else null,
                ).joinToString(" · ")
                (row.program ?: row.title) to works.ifEmpty { row.title }
            }
            ConnectionGroup.AGENTS -> {
                // The summary account, or the record's when it is absent, is split into name and
                // line by systemParts.
                val system = systemParts(row.summary.account ?: row.record?.account, row.title)
                system.first to system.second
            }
            ConnectionGroup.ACCOUNTS -> {
                val things = when (row.kind) {
                    KeyKind.MCP -> "tool"
                    KeyKind.CONNECTOR -> "request"
                    else -> null
                }
                // Only MCP and CONNECTOR keys get a count: an MCP key with tools 1 gives "1 tool",
                // a connector with 3 gives "3 requests"; a null tools value gives no count.
                val repeatable = things?.let { a ->
                    row.summary.tools?.toInt()?.let { n -> "$n $a${if (n == 1) "" else "s"}" }
                }
                val who = if (row.kind == KeyKind.PRACTICE) {
                    "Records calls and sends nothing"
                } else {
                    row.account
                }
                // Example: account "team" with "3 tools" gives "team · 3 tools"; a blank account
                // with no count falls back to the title.
                row.title to
                    listOfNotNull(who?.takeIf { it.isNotBlank() }, repeatable)
                        .joinToString(" · ").ifEmpty { row.title }
            }
        }
        val use = when (group) {
            ConnectionGroup.COMPUTERS -> "Stays on it"
            ConnectionGroup.AGENTS -> "Part of Chief"
            // With no capsUsing figure an account has no use line.
            ConnectionGroup.ACCOUNTS -> row.summary.capsUsing?.let { usedBy(it.toInt()) }
        }
        // Only computer facts carry a device, which sections uses to group computer keys the
        // machine list did not place.
        val device = if (group == ConnectionGroup.COMPUTERS) row.local?.device ?: row.machine else null
        // A blank name falls back to the handle, and each run of CR or LF characters in the line
        // becomes a single space.
        val facts = ConnectionFacts(
            group = group,
            name = name.ifBlank { row.handle },
            line = Regex("[\\r\\n]+").replace(works, " "), // one line
            status = status,
            use = use,
            fix = ConnectionFix.of(status),
            device = device,
        )
        // Holds only while ConnectionFix.of gives a fix for exactly the statuses marked broken.
        post(facts.group == group && (facts.fix != null) == facts.status.broken) {
            "the key's section, a fix exactly while broken"
        }
        return facts
    }

    fun systemParts(summary: String?, title: String): Pair<String, String> {
        // The lazy first group splits at the earliest " on " or " at ": "Runner on box at home"
        // gives "Runner" and "On box at home". With no match, the summary (or the title) becomes
        // the name and the title the line.
        val match = summary?.let { Regex("^(.+?) ((?:on|at) .+)$").find(it) }
        val system: Pair<String, String> = if (match != null) {
            val place = match.groupValues[2]
            match.groupValues[1] to place.replaceFirstChar { it.uppercase() }
        } else (summary ?: title) to title
        val place = system.second
        // A blank summary matches nothing and becomes the name, so it fails this check.
        check(ContractKind.POSTCONDITION, system.first.isNotBlank() && place.isNotBlank()) { "a name and a line" }
        return system
    }

    /** Splits the listed keys into accounts, agents and computers. */
    fun sections(
        rows: List<KeyRow>,
        computers: List<ComputerFacts>?,
        now: Instant,
    ): ConnectionSections {
        val listed = rows.filter { listed(it) }
        // Grouping uses facts, so a server-sent group overrides what groupOf would give.
        val byGroup = listed.groupBy { facts(it, now).group }
        val local = byGroup[ConnectionGroup.COMPUTERS].orEmpty()
        val shown = mutableListOf<ComputerRow>()
        val claimed = mutableSetOf<String>()
        // Machine-list order decides ownership: a key claimed by an earlier computer is skipped by
        // later ones, and a computer left with no keys is not shown.
        computers.orEmpty().forEach { computer ->
            val keys = local.filter { it.keyId in computer.keyIds && it.handle !in claimed }
            if (keys.isNotEmpty()) { keys.forEach { claimed.add(it.handle) }; shown.add(ComputerRow(computer, keys)) }
        }
        // Computer keys the machine list did not place, grouped by the
        // machine name they carry.
        local.filter { it.handle !in claimed }
            .groupBy { facts(it, now).device ?: it.machine ?: "Your computer" }
            .forEach { (machine, keys) -> shown.add(ComputerRow(computer(machine, keys, now), keys)) }
        val sections = ConnectionSections(
            accounts = byGroup[ConnectionGroup.ACCOUNTS].orEmpty(),
            agents = byGroup[ConnectionGroup.AGENTS].orEmpty(),
            computers = shown,
        )
        // Every listed key lands in exactly one section.
        val placed = sections.accounts.size + sections.agents.size +
            sections.computers.sumOf { it.rows.size }
        // Holds because each listed row sits in one group and each computer key is either claimed
        // once or falls into the leftover grouping.
        post(placed == listed.size) { "every listed key once" }
        return sections
    }

    /** Describes a computer from its own keys. */
    fun computer(device: String, rows: List<KeyRow>, now: Instant): ComputerFacts {
        // Callers must pass a non-blank device and at least one key.
        pre(device.isNotBlank() && rows.isNotEmpty()) { "a computer's own keys" }
        val statuses = rows.map { facts(it, now).status }
        // Priority runs READING, NOT_WORKING, NOT_CHECKED, so one reading key among paused ones
        // makes the computer READING; anything else ends as PAUSED.
        val status = when {
            ConnectionStatus.READING in statuses -> ConnectionStatus.READING
            ConnectionStatus.NOT_WORKING in statuses -> ConnectionStatus.NOT_WORKING
            ConnectionStatus.NOT_CHECKED in statuses -> ConnectionStatus.NOT_CHECKED
            else -> ConnectionStatus.PAUSED
        }
        // The names of the computer's keys, duplicates dropped in first-seen order, form its line
        // through KeyWords.list.
        val folders = rows.map { facts(it, now).name }.distinct()
        return ComputerFacts(
            device = device,
            name = device,
            line = KeyWords.list(folders),
            status = status,
            keyIds = rows.map { it.keyId },
        )
    }

    /** "Used by 2 caps" / "Not used yet". */
    fun usedBy(count: Int): String {
        // usedBy(1) gives "Used by 1 cap" and usedBy(3) gives "Used by 3 caps"; a negative count
        // fails the precondition.
        pre(count >= 0) { "a count of caps" }
        return if (count == 0) "Not used yet"
        else "Used by $count cap${if (count == 1) "" else "s"}"
    }

    /**
     * Matched anywhere inside a warn message, ignoring case.
     */
    private val SIGN_IN = Regex("sign|expired|reconnect", RegexOption.IGNORE_CASE)

}
