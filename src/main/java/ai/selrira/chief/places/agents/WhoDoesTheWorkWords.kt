package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * Exact words for Who Does The Work.
 */

object WhoDoesTheWorkWords {

    /** How many of the engines found here are connected. */
    fun connected(v: WorkView): String {
        val out = "Connected to ${v.connected} of ${v.connectable} found here"
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /** The plan, capitalised, with its usage when there is one. */
    fun planLine(r: WorkView.Row): String {
        val head = r.plan.replaceFirstChar { it.uppercase() }
        val out = r.usage?.let { "$head · $it" } ?: head
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /** A row's contextual action, or null when none applies. */
    fun action(r: WorkView.Row): String? = when {
        // Order matters: NEEDS_YOU beats byChief, and a NEW row offers undo even when byChief is
        // false.
        r.tag == WorkView.Tag.NEEDS_YOU -> null
        r.tag == WorkView.Tag.NEW -> "Undo: take Chief out of ${r.name}"
        r.byChief -> "Undo: take Chief out of ${r.name}"
        r.chiefIn == "out" -> "Connect Chief to ${r.name}"
        else -> null
    }

    /** The words for using the API key up to a cap. */
    fun useKeyUntil(cap: Int): String {
        pre(cap in 1..10000) { "a cap" }
        return "Use my API key until then, up to \$$cap"
    }

    /** The typed cap in whole dollars, 1..10000, or null when it isn't one. */
    fun cap(typed: String): Int? {
        // One to five digits, optionally followed by .0 or .00; " 25.00 " gives 25, while "25.5"
        // and "$25" give null.
        val m = Regex("^(\\d{1,5})(?:\\.0{1,2})?$").matchEntire(typed.trim())
        val n = m?.groupValues?.get(1)?.toIntOrNull() ?: return null
        // Five digits allow up to 99999, so this drops 0 and anything above 10000.
        return n.takeIf { it in 1..10000 }
    }

    /** The API key's one sentence: on or off, with its monthly cap. */
    fun apiKey(enabled: Boolean, cap: Int?): String {
        // A missing cap is shown as 50 a month.
        val eff = cap ?: 50
        pre(eff in 1..10000) { "a cap" }
        val out = if (enabled) "On · up to \$$eff/month"
        else "Off · up to \$$eff/month when enabled"
        return out
    }
}
