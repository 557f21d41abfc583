/*
 * Turns one UseEvent into the parts of a caps history line: who acted relative to the viewer, a
 * past-tense verb, an optional detail, and a pill label with tone. The detail and outcome
 * functions both call verb and test for its "used it" fallback, so changing that fallback string
 * changes both.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.PillTone

/**
 * The English sentences of the caps history.
 */
object CapsWords {
    /** A trimmed non-blank string, or null. */
    fun filled(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

    /** The count clause, singular/plural: "3 passages". */
    fun count(n: Int, noun: String): String {
        pre(n >= 0 && noun.isNotEmpty()) { "a count of something" }
        // Only exactly one takes the singular, and the plural just appends "s": 1 gives "1
        // passage", while 0 and 2 give "0 passages" and "2 passages".
        return "$n $noun${if (n == 1) "" else "s"}"
    }

    /** Who carried the use, resolved against [self]. */
    fun who(e: UseEvent, self: String?): String {
        val person = e.person
        // The null guards matter because Kotlin's nullable equals returns true when both sides are
        // null, which would otherwise mark an event with no person as the viewer's own.
        val mine = person?.title.equals(self, ignoreCase = true) && person != null && self != null
        val agent = e.agent?.title
        val out = when {
            // The person-null branches come first, so the later branches can read person.title
            // without a null check.
            person == null && agent != null -> "Your $agent"
            person == null -> "Someone"
            agent != null -> if (mine) "Your $agent" else "${person.title}'s $agent"
            mine -> "You"
            else -> person.title
        }
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "some words" }
        return out
    }

    /** The past-tense verb for the nature of the event. */
    fun verb(e: UseEvent): String {
        val out = when (e.what) {
            "cap.create" -> "made it"
            "cap.share" -> "got its link"
            "cap.revoke" -> "revoked it"
            "cap.expire" -> "saw it expire"
            "cap.use.ask" -> "asks to use it"
            "cap.use.allow" -> "allowed a use of it"
            "cap.use.deny" -> "denied a use of it"
            "cap.turns.request" -> "asked for more turns on it"
            "approval.approve" -> "allowed it"
            "approval.deny" -> "denied it"
            "box.cap.add" -> "put it in a space"
            "box.cap.remove" -> "took it out of a space"
            "author:chief_make_cap" -> "asked for it"
            else -> when {
                // Event kinds without an exact match fall through these prefix tests in order, and
                // anything left over becomes "used it".
                e.what.startsWith("cap.publish") -> "published it"
                e.what.startsWith("memory.") -> "read from it"
                e.what.startsWith("conversation.") -> "wrote in its conversation"
                // For core events, any kind other than started or finished reads as a failed run.
                e.source == "core" -> if (e.what == "run.started") "started a run"
                else if (e.what == "run.finished") "finished a run" else "had a run fail"
                else -> "used it"
            }
        }
        check(ContractKind.POSTCONDITION, out.isNotEmpty()) { "words" }
        return out
    }

    /** The grammatical detail: action/resource, space, and grant size. */
    fun detail(e: UseEvent): String? = buildList {
        if (verb(e) == "used it") {
            // For example, "cap.read_file" becomes "read file" here and "Read file" after the
            // first letter is capitalised.
            val action = e.what.removePrefix("cap.").replace("_", " ").replace(".", " ")
            if (action.isNotEmpty()) add(action.replaceFirstChar { ch -> ch.uppercase() })
        }
        e.space?.let { add("In ${it.title}") }
        // Each part is added only when present, and the parts are joined with " · ", so 3 handles
        // in a space give "In <space> · 3 passages handed out"; with no parts the result is null.
        e.handles?.takeIf { it.isNotEmpty() }?.let { add("${count(it.size, "passage")} handed out") }
    }.takeIf { it.isNotEmpty() }?.joinToString(" · ")

    /** The outcome word and tone for the status pill. */
    fun outcome(e: UseEvent): Pair<String, PillTone> = when {
        // Event kinds are checked before e.outcome, so a revoke shows "Revoked" whatever its
        // outcome says.
        e.what == "cap.share" || e.what == "cap.create" -> "Made" to PillTone.INFO
        e.what == "cap.expire" -> "Expired" to PillTone.PLAIN
        e.what == "cap.revoke" -> "Revoked" to PillTone.BAD
        e.outcome == "waiting" -> "Waiting" to PillTone.WAITING
        e.outcome == "denied" -> "Denied" to PillTone.BAD
        e.outcome == "failed" -> "Failed" to PillTone.BAD
        else -> (if (verb(e) == "used it") "Used" else "Done") to PillTone.OK
    }
}
