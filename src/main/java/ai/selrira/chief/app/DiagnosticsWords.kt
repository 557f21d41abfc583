package ai.selrira.chief.app

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Diagnostics' copy forms — rendered outside any composition.
 */
internal object DiagnosticsWords {

    /** The instant as a day and a time, in the given zone. */
    fun at(instant: Instant, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(zone)
            .format(instant)
            .let { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a day and a time" }; it }
}
