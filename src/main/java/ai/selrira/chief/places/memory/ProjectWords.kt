/*
 * Turns the results of project, filing, suggestion and takeaway operations into sentences for the
 * user, and into ProjectsFlash messages that pair a sentence with a FlashTone. Every function
 * picks one case in a fixed order of checks and builds its text from counts, receipts, error codes
 * or status strings, and none keeps state. Several guard their input with pre or their result with
 * check. unconfirmed is shared by fileAllWhy, refusal and suggestionRefusal, which all treat an
 * outcome that can't be confirmed before any specific error code. suggestion falls through to
 * applied for a plain success, and outcome and cardOutcome both consult BUSY.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.FileReceipt
import ai.selrira.chief.client.places.FiledCounts
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.client.places.SuggestionChoice
import ai.selrira.chief.client.places.SuggestionChosen
import ai.selrira.chief.client.places.TakeawayAction
import ai.selrira.chief.client.places.TakeawayOutcome
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

object ProjectWords {
    /**
     * Starts with the filed count and its noun, then adds a note only for each of yours, since and
     * gone that is above zero, joined by "; ". For example filed=3, yours=1, since=0, gone=0 gives
     * "3 sessions filed here; 1 you had filed yourself stays where you put it".
     */
    fun countWords(c: FiledCounts): String {
        // Only exactly 1 takes the singular, so a count of 0 reads as plural, as in "0 sessions
        // filed here".
        fun plural(n: Int, a: String, b: String) = if (n == 1) a else b
        var s = "${c.filed} ${plural(c.filed, "session", "sessions")} filed here"
        // listOfNotNull drops the null branches, so a zero count leaves no note and no stray
        // separator.
        val notes = listOfNotNull(
            if (c.yours > 0) "${c.yours} you had filed yourself ${plural(c.yours, "stays where you put it", "stay where you put them")}" else null,
            if (c.since > 0) "${c.since} Chief filed under a project since ${plural(c.since, "stays", "stay")} there" else null,
            if (c.gone > 0) "${c.gone} had gone, so ${plural(c.gone, "it was", "they were")} not filed" else null)
        if (notes.isNotEmpty()) s += "; " + notes.joinToString("; ")
        // Holds by construction, because s is first set to text that begins with the filed count.
        check(ContractKind.POSTCONDITION, s.startsWith("${c.filed}")) { "the counts in words" }
        return s
    }

    /**
     * listed gates naming the repository: it is named only when listed contains it, and otherwise
     * the sentence uses a generic phrase.
     */
    fun doneWords(d: ProjectDone, listed: List<String>): String {
        // Null when the done result has no repository or listed doesn't contain it, which picks
        // the "its repository" or "the repository" wording below.
        val repo = d.repository?.takeIf { listed.contains(it) }
        // This when is an expression with no else, so every DoneCode value needs its own branch
        // here for the code to compile.
        val m = when (d.code) {
            // Counts, when present, are spelled out by countWords; without them the sentence ends
            // after "project".
            DoneCode.TRACKED -> d.counts?.let { "Added as a project: ${countWords(it)}." } ?: "Added as a project."
            DoneCode.TRACKED_REPOSITORY -> "Added as a project, with ${repo ?: "its repository"} linked: its sessions are this project's."
            DoneCode.ADDED -> d.counts?.let { "Added the suggested sessions: ${countWords(it)}." } ?: "Added to this project."
            DoneCode.LINKED -> "Linked ${repo ?: "the repository"}: its sessions are this project's from now on."
            DoneCode.FINISHED_BEFORE -> "That was done earlier, so nothing more was needed."
            DoneCode.DISMISSED -> "Set aside the repository Chief suggested here as not a project. Chief suggests it again only if it grows to twice as many sessions."
        }
        check(ContractKind.POSTCONDITION, m.isNotEmpty()) { "what came of it" }
        return m
    }

    /**
     * A whole result gives "Filed 4 sessions under X. 1 was already there."; a partial one gives
     * "Filed 2 of 5 under X.", then the already-there sentence, then "Not filed: a: why; b: why.",
     * then "1 not tried.".
     */
    fun fileAllWords(report: FileAllReport): String {
        // Begins with a space and is empty when nothing was already there, so it can be appended
        // straight after the first sentence's period.
        val kept = if (report.same > 0) " ${report.same} ${if (report.same == 1) "was" else "were"} already there." else ""
        val text = if (report.whole)
            "Filed ${report.filed} session${if (report.filed == 1) "" else "s"} under ${report.project}.$kept"
        else {
            val untried = if (report.untried > 0) " ${report.untried} not tried." else ""
            // Each not-filed entry is a pair, printed as first then second and separated by "; ".
            val notFiled = if (report.notFiled.isEmpty()) "" else
                " Not filed: ${report.notFiled.joinToString("; ") { "${it.first}: ${it.second}" }}."
            "Filed ${report.filed} of ${report.total} under ${report.project}.$kept$notFiled$untried"
        }
        // Both branches start with "Filed", so this check can only fail if one of those templates
        // is changed.
        check(ContractKind.POSTCONDITION, text.startsWith("Filed")) { "the count first" }
        return text
    }

    /**
     * Gives a reason clause with no final period. unconfirmed is tested first, so an error whose
     * status is 502, 503 or 504 reads as unconfirmed even when its code is RATE_LIMITED or
     * CONFLICT.
     */
    fun fileAllWhy(error: ChiefError): String {
        val why = when {
            unconfirmed(error) -> "Chief couldn't confirm whether it was saved"
            error.code == ChiefError.Code.RATE_LIMITED -> "Chief asked to slow down"
            error.code == ChiefError.Code.CONFLICT -> "it changed since this page was read"
            error.code == ChiefError.Code.NOT_FOUND -> "it, or that project, isn't there any more"
            else -> error.message.trimEnd('.').ifEmpty { "Chief refused it" }
        }
        check(ContractKind.POSTCONDITION, why.isNotEmpty()) { "why" }
        return why
    }

    /**
     * The refused values that outcome and cardOutcome check for a pending result, where they
     * choose the wording saying that Chief is writing just now.
     */
    @JvmField
    val BUSY = setOf("view_busy", "view_moved", "attempt_settled")

    /**
     * Splits on any line ending, trims each line and drops blank ones. " a\r\n\r\nb " gives ["a",
     * "b"]. An empty or all-blank text gives an empty list.
     */
    fun linesIn(text: String): List<String> =
        text.split("\r\n", "\n", "\r").map { it.trim() }.filter { it.isNotEmpty() }
            .also { check(ContractKind.POSTCONDITION, it.all { l -> l.isNotEmpty() }) { "filled lines" } }

    /**
     * more adds " or more" after the number. The singular is used only for exactly 1 with more
     * false, so n=1 with more true gives "1 or more sessions aren't in a project", and n=0 gives
     * "0 sessions aren't in a project".
     */
    fun unfiledWords(count: UnfiledCount): String {
        val n = count.n.toString() + if (count.more) " or more" else ""
        val s = if (count.n == 1 && !count.more) "1 session isn't in a project"
                else "$n sessions aren't in a project"
        check(ContractKind.POSTCONDITION, s.startsWith("${count.n}")) { "the count in words" }
        return s
    }

    /**
     * Derives a project key from an Add's UUID: it drops the hyphens, keeps the first 12
     * characters, lowercases them and prefixes "owner-". 1B4E28BA-2FA1-11D2-883F-0016D3CCA427
     * gives owner-1b4e28ba2fa1. The same key always maps to the same project key.
     */
    fun addedKey(idempotencyKey: String): String {
        pre(ProjectKeys.isUuid(idempotencyKey)) { "an Add's key" }
        val owned = "owner-" + idempotencyKey.replace("-", "").take(12).lowercase()
        check(ContractKind.POSTCONDITION, ProjectKeys.isKey(owned)) { "a project's key" }
        return owned
    }

    /**
     * True for the OFFLINE, UPSTREAM, UNAVAILABLE and UNREADABLE codes, or for any error with
     * status 502, 503 or 504 whatever its code. The callers word these as "couldn't confirm
     * whether it was saved", not as a refusal.
     */
    fun unconfirmed(error: ChiefError): Boolean =
        error.code in setOf(ChiefError.Code.OFFLINE, ChiefError.Code.UPSTREAM,
            ChiefError.Code.UNAVAILABLE, ChiefError.Code.UNREADABLE) ||
        error.status in setOf(502, 503, 504)

    /**
     * changed is the caller's sentence for a CONFLICT. reread adds a sentence after it: true says
     * how it stands now, false asks to pull down, and null adds nothing. The cases are tried in
     * order, unconfirmed first, then CONFLICT, INVALID_INPUT, NOT_FOUND and RATE_LIMITED, and any
     * other error shows its raw message as BAD.
     */
    fun refusal(error: ChiefError, changed: String, reread: Boolean?): ProjectsFlash {
        pre(changed.isNotEmpty()) { "what a change means here" }
        // Each sentence starts with a space so it can follow a period directly.
        val rereadWords = when (reread) {
            true -> " Here is how it stands now."
            false -> " Chief couldn't read it again just now; pull down to look again."
            null -> ""
        }
        return when {
            unconfirmed(error) ->
                ProjectsFlash("Chief couldn't confirm whether that was saved " +
                    "(${error.message.trimEnd('.')}).$rereadWords", FlashTone.WARN)
            error.code == ChiefError.Code.CONFLICT ->
                ProjectsFlash("$changed$rereadWords", FlashTone.WARN)
            error.code == ChiefError.Code.INVALID_INPUT ->
                ProjectsFlash("Nothing was changed: ${error.message}", FlashTone.BAD)
            error.code == ChiefError.Code.NOT_FOUND ->
                ProjectsFlash("That isn't one of yours any more, so nothing was changed.", FlashTone.BAD)
            error.code == ChiefError.Code.RATE_LIMITED ->
                ProjectsFlash("Nothing was changed. ${error.message}", FlashTone.WARN)
            else -> ProjectsFlash(error.message, FlashTone.BAD)
        }
    }

    /**
     * Has its own wording for an unconfirmed error, CONFLICT and NOT_FOUND. Every other code goes
     * to refusal with reread=null, so no reread sentence is added for those.
     */
    fun suggestionRefusal(error: ChiefError, reread: Boolean?): ProjectsFlash {
        val rereadWords = when (reread) {
            true -> " Here is what Chief suggests now."
            false -> " Chief couldn't read its suggestions again just now; pull down to look again."
            null -> ""
        }
        return when {
            unconfirmed(error) ->
                ProjectsFlash(when (reread) {
                    true -> "Chief couldn't confirm whether that was saved " +
                        "(${error.message.trimEnd('.')}). Here is what Chief suggests now; " +
                        "choose again if it still shows, and it won't be recorded twice."
                    else -> "Chief couldn't confirm whether that was saved " +
                        "(${error.message.trimEnd('.')}), nor read its suggestions again. " +
                        "Choose again once Chief answers; it won't be recorded twice."
                }, FlashTone.WARN)
            error.code == ChiefError.Code.CONFLICT ->
                ProjectsFlash("That suggestion changed since this page was read " +
                    "(its sessions were filed, or it grew), so nothing was changed.$rereadWords",
                    FlashTone.WARN)
            error.code == ChiefError.Code.NOT_FOUND ->
                ProjectsFlash("Chief suggests no such thing now, so nothing was changed.$rereadWords",
                    FlashTone.BAD)
            else -> refusal(error, "That suggestion changed since this page was read, " +
                "so nothing was changed.", reread = null)
        }
    }

    /**
     * The checks run in order: superseded, incomplete with not_found, incomplete with a lasting
     * code, any other incomplete result, finishedEarlier, and then applied for a plain success. An
     * earlier match wins, so a superseded result is never reported as incomplete.
     */
    fun suggestion(chosen: SuggestionChosen, asked: SuggestionChoice,
                   withRepository: Boolean): ProjectsFlash {
        // Acknowledge the recorded choice, if there is one, rather than the one asked for.
        val performed = chosen.recordedChoice ?: asked
        return when {
            chosen.superseded -> ProjectsFlash("A later choice of yours stands, so this one changed nothing.",
                FlashTone.INFO)
            // Tested before lasting, so a not_found code gets this wording whatever lasting
            // returns for it.
            !chosen.done && chosen.incompleteCode == "not_found" ->
                ProjectsFlash("Your choice is kept, but Chief can't finish it: something it " +
                    "names is gone. Choose again under Chief suggests.", FlashTone.WARN)
            !chosen.done && SuggestionChosen.lasting(chosen.incompleteCode) ->
                // A lasting answer won't heal on its own, so ask to choose again.
                ProjectsFlash(if (withRepository)
                    "Your choice is kept, but Chief can't list the repository: it is listed " +
                    "on another project, or the project isn't one of yours any more. " +
                    "Choose again under Chief suggests."
                else "Your choice is kept, but the project isn't in your projects any more. " +
                    "Choose again under Chief suggests.", FlashTone.WARN)
            // The incomplete reason is trimmed, stripped of trailing periods and put in
            // parentheses, so "busy. " gives " (busy)". When there is no reason, nothing is added.
            !chosen.done -> ProjectsFlash("Your choice is kept, but Chief couldn't finish it just now" +
                (chosen.incomplete?.let { " (${it.trim().trimEnd('.')})" } ?: "") +
                ". It finishes it within the hour; or press Finish under Chief suggests.", FlashTone.WARN)
            // performed is the recorded choice when there is one, so the wording matches what
            // Chief kept. This when has no else, so it must cover every SuggestionChoice.
            chosen.finishedEarlier -> ProjectsFlash(when (performed) {
                SuggestionChoice.DISMISS -> "Already set aside as not a project earlier, so nothing new happened."
                SuggestionChoice.TRACK -> "Already added as a project earlier, so nothing new happened."
                SuggestionChoice.ADD -> "Already added to that project earlier, so nothing new happened."
            }, FlashTone.INFO)
            else -> applied(chosen, performed, withRepository)
        }
    }

    /**
     * DISMISS is tested first, so a dismissal never mentions gone sessions. Any gone count then
     * takes the place of the TRACK and ADD wordings, including the repository ones.
     */
    fun applied(o: SuggestionChosen, performed: SuggestionChoice,
                withRepository: Boolean): ProjectsFlash = when {
        performed == SuggestionChoice.DISMISS ->
            ProjectsFlash("Set aside as not a project.", FlashTone.OK)
        o.gone > 0 ->
            ProjectsFlash("Done for every session still there; some had gone since Chief suggested it, so they were not filed.",
                FlashTone.INFO)
        performed == SuggestionChoice.TRACK && withRepository ->
            ProjectsFlash("Added as a project, with the repository listed on it. Its " +
                "sessions belong to it from now on.", FlashTone.OK)
        performed == SuggestionChoice.TRACK ->
            ProjectsFlash("Added as a project. Chief organizes its context here.", FlashTone.OK)
        withRepository ->
            ProjectsFlash("Added: the repository is listed on that project, and its sessions belong to it from now on.",
                FlashTone.OK)
        else -> ProjectsFlash("Added to that project.", FlashTone.OK)
    }

    /**
     * Chooses by the status string: "applied" depends on the action, and any action other than
     * WITHDRAW reads as a correction. A pending result with a refused value in BUSY says Chief is
     * writing just now. Any status not named here gets the generic "Kept" text.
     */
    fun outcome(outcome: TakeawayOutcome, action: TakeawayAction): ProjectsFlash = when (outcome.status) {
        "applied" -> when (action) {
            TakeawayAction.WITHDRAW -> ProjectsFlash("Withdrawn. Chief no longer knows that, and won't write it again.", FlashTone.OK)
            else -> ProjectsFlash("Corrected. Chief knows it in your words now.", FlashTone.OK)
        }
        "pending" -> if (outcome.refused in BUSY)
            ProjectsFlash("Kept. Chief is writing that part of what it knows just now; your choice is applied before it next writes about this project, and until then the line still shows here.", FlashTone.INFO)
        else ProjectsFlash("Kept, not applied yet: Chief applies it before it next writes about this project, and until then the line still shows here.", FlashTone.INFO)
        "superseded" -> ProjectsFlash("A later choice of yours for that line stands, so this one is not applied.", FlashTone.INFO)
        "satisfied" -> ProjectsFlash("That line had already gone from what Chief knows, so nothing more was needed.", FlashTone.INFO)
        else -> ProjectsFlash("Kept. Chief recorded your choice; pull down to read where it stands.", FlashTone.INFO)
    }

    /**
     * Follows the same status order as outcome, worded for the card. Under "applied", an action
     * other than WITHDRAW or CORRECT reads as an addition.
     */
    fun cardOutcome(outcome: TakeawayOutcome, action: TakeawayAction): ProjectsFlash = when (outcome.status) {
        "applied" -> when (action) {
            TakeawayAction.WITHDRAW -> ProjectsFlash("Withdrawn. It is off your card, and Chief won't write it there again.", FlashTone.OK)
            TakeawayAction.CORRECT -> ProjectsFlash("Corrected. Your card says it in your words now, and Chief keeps them word for word.", FlashTone.OK)
            else -> ProjectsFlash("Added. It is on your card in your words, and Chief keeps them word for word.", FlashTone.OK)
        }
        "pending" -> if (outcome.refused in BUSY)
            ProjectsFlash("Kept. Chief is writing your card just now; your choice is applied before it next writes it, and until then your card shows as it was.", FlashTone.INFO)
        else ProjectsFlash("Kept, not applied yet: Chief applies it before it next writes your card, and until then your card shows as it was.", FlashTone.INFO)
        "superseded" -> ProjectsFlash("A later choice of yours for that line stands, so this one is not applied.", FlashTone.INFO)
        "satisfied" -> ProjectsFlash("That line had already gone from your card, so nothing more was needed.", FlashTone.INFO)
        else -> ProjectsFlash("Kept. Chief recorded your choice; pull down to read where it stands.", FlashTone.INFO)
    }

    /**
     * The order decides the text. pending wins first, then a receipt with no readings that isn't a
     * duplicate, then one that neither moved nor is a duplicate. removed is only consulted after
     * those, so a pending receipt with removed=true still gets the "Moved" text.
     */
    fun filed(receipt: FileReceipt, removed: Boolean): ProjectsFlash = when {
        receipt.pending -> ProjectsFlash("Moved. Some of what Chief wrote from it under the old project is taken back when Chief's next pass runs.", FlashTone.INFO)
        receipt.readings.isEmpty() && !receipt.duplicate -> ProjectsFlash("Saved for the whole session. A day you filed on its own keeps that choice; the session's other days, and those to come, follow this one.", FlashTone.INFO)
        !receipt.moved && !receipt.duplicate -> ProjectsFlash("Kept where it was: it was already filed there.", FlashTone.INFO)
        removed -> ProjectsFlash("Filed under no project. Chief takes back anything it wrote from it under a project, and leaves it unread.", FlashTone.OK)
        else -> ProjectsFlash("Filed. Chief reads it under its new project, and takes back anything it wrote from it elsewhere.", FlashTone.OK)
    }

    /**
     * newest takes priority. With newest true the fixed texts are used, and the caller's none and
     * noneOlder are returned only when newest is false: noneOlder when older is true, none
     * otherwise.
     */
    fun emptyPage(newest: Boolean, older: Boolean, none: String, noneOlder: String): String {
        pre(none.isNotEmpty() && noneOlder.isNotEmpty()) { "words for none" }
        return when {
            newest && older -> "None in this stretch. Older looks further back."
            newest -> "None in the newest stretch Chief read. Older looks further back."
            older -> noneOlder
            else -> none
        }
    }

    /**
     * ["a"] gives "a", ["a", "b"] gives "a and b", and ["a", "b", "c"] gives "a, b and c", with no
     * comma before "and".
     */
    fun joined(parts: List<String>): String {
        pre(parts.isNotEmpty()) { "something to join" }
        return if (parts.size == 1) parts[0] else parts.dropLast(1).joinToString(", ") + " and " + parts.last()
    }
}
