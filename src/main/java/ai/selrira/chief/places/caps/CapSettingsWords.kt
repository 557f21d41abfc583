/*
 * Turns cap settings values into short display strings, each function reading only its arguments
 * so calls need no order. The limit check guards inputs, and the run and turn readouts verify
 * non-empty output.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.AskBefore
import ai.selrira.chief.client.places.CapCallAsks
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Display words for the CAPS settings. */
object CapSettingsWords {
  val LIMITS: List<Pair<Double, String>> = listOf(25.0 to "week", 100.0 to "week", 100.0 to "month", 500.0 to "month")

  fun limit(d: Double, currency: String, period: String): String {
    pre(d >= 0 && currency.length == 3) { "an amount and a currency" }
    // Whole amounts drop decimals: 25.0 gives "25", 12.5 gives "12.50".
    val amount = if (d % 1.0 == 0.0) d.toLong().toString() else "%.2f".format(d)
    // Only USD takes a leading dollar sign; limit(25.0, "EUR", "week") gives "25 EUR a week".
    val units = if (currency == "USD") "$$amount" else "$amount $currency"
    return "$units " + if (period == "task") "for each task" else "a $period"
  }

  /** The spend row's readout: the limit, then what it's spent so far. */
  fun spend(calls: CapCallAsks): String {
    // A null limit short-circuits to "No limit", ignoring spent.
    val limit = calls.limitWords ?: return "No limit"
    // Strips the trailing ask clause and adds spent only when non-null.
    return listOfNotNull(limit.removeSuffix(", then asks you."), calls.spent).joinToString(" · ")
  }

  fun ask(mode: AskBefore): String = when (mode) {
    AskBefore.CHANGES -> "Before changes"
    AskBefore.ALWAYS -> "Every time"
    AskBefore.NEVER -> "Never"
  }

  fun runs(page: CapPage): String {
    val rate = page.runsPerHour
    // A number shows only when ownRate is set and rate is non-null.
    val words = if (page.ownRate && rate != null) "At most $rate" else "As usual"
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "some words" }
    return words
  }

  fun turns(page: CapPage): String {
    val allowed = page.turnsAllowed
    val words = when {
      // Prefers turnsLeft; else allowed minus used (null as 0), floored: 10 allowed, 12 used gives
      // "0 of 10 left".
      allowed != null -> "${page.turnsLeft ?: maxOf(0, allowed - (page.turnsUsed ?: 0))} of $allowed left"
      page.ownTurns == "unlimited" -> "Unlimited"
      else -> "As usual"
    }
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "some words" }
    return words
  }

  /**
   * Null reads "Never"; otherwise a medium localized date in the given zone.
   */
  fun end(instant: Instant?, zone: ZoneId = ZoneId.systemDefault()): String =
    if (instant == null) "Never"
    else DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(zone).format(instant)
}
