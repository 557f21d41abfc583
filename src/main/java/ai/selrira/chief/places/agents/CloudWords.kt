package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.CloudPanel
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The words the take-over toggle's explanation shows.
 *
 * The line never names a provider, a time zone or a price.
 *
 * All platform-free.
 */
object CloudWords {

    /**
     * One line, present in every state: whether taking over is on, what it
     * is doing now, and the daily limit when there is one.
     */
    fun line(c: CloudPanel): String = run {
        // A limit of zero or less shows no limit.
        val today = if (c.limitToday > 0) "Daily limit: ${c.limitToday} answers a day" else null
        // Both an allowance that is spent and waiting on the cloud limit read as today's limit
        // being reached.
        val noted = c.readinessReason == "allowance_spent" || c.waitingReason == "cloud_limit"
        val s = when {
            // The state is checked before answering, so answering only counts when the state is
            // neither off nor signed out. Off with the default choice reads as starting, which
            // matches isOn.
            c.state == "off" -> if (c.choice == "default")
                "Starting · Takes over when your computers are offline"
            else "Off · Your messages wait for one of your computers"
            c.state == "signed_out" -> "Signing in again · Takes over when your computers are offline"
            c.answering == "cloud" -> "Answering now · ${today ?: "None of your computers is online"}"
            c.answering == "waiting" && noted -> "Today's limit is reached · Messages wait for one of your computers"
            else -> listOfNotNull("Takes over when your computers are offline", today).joinToString(" · ")
        }
        // This enforces the rule above at runtime. There is one line, with no provider, time zone
        // or dollar sign in any letter case.
        check(ContractKind.POSTCONDITION, s.isNotEmpty() && '\n' !in s &&
             !Regex("OpenRouter|UTC|provider|\\$", RegexOption.IGNORE_CASE).containsMatchIn(s)) { "one plain line" }
        s
    }

    /**
     * Whether the panel is something a person can choose over at all: it is
     * offered, or it is already not off.
     */
    fun offered(c: CloudPanel): Boolean =
        c.offered || c.state != "off"

    /**
     * Whether taking over is on: the state is not off, or the standing
     * choice is the default one.
     */
    fun isOn(c: CloudPanel): Boolean = c.state != "off" || c.choice == "default"
}
