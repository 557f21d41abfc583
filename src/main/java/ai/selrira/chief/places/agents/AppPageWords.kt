/*
 * Builds the display strings for an app's page from a row view and its grant keys. line starts
 * with what(row), so the list row always opens with the same label the page shows.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The words on an app's page: what it is, one line about it for the list row, and what it can reach. */
object AppPageWords {
    fun what(row: AgentRowView): String = when (row.kind) {
        RowKind.PHONE -> "Your phone"
        RowKind.CLI -> row.computer?.let { "Chief command line on ${it.name}" } ?: "Chief command line"
        RowKind.PROGRAM -> "A program you connected"
        else -> "Connected app"
    }

    fun line(row: AgentRowView): String {
        val last = row.lastUse.at?.let {
            // An unparseable timestamp becomes null instead of throwing, so the row falls back to
            // "not used yet". Dates use the device's time zone.
            runCatching {
                DateTimeFormatter.ofPattern("MMM d").format(Instant.parse(it).atZone(ZoneId.systemDefault()))
            }.getOrNull()
        }
        val line = "${what(row)} \u00b7 ${last?.let { "last used $it" } ?: "not used yet"}"
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a line" }
        return line
    }

    internal fun reach(grant: GrantKeys, fallback: String?): String = when {
        // Until read is true, all and names are ignored, and the fallback or a loading text is
        // shown.
        !grant.read -> fallback ?: "Reading what it can reach\u2026"
        grant.all -> "All your connections"
        grant.names.isEmpty() -> "None of your connections"
        else -> "Only ${grant.names.joinToString(", ")}"
    }
}
