/*
 * Turns a conversation's work record, or one thread turn, into a WorkLine for the header: a state,
 * words for what it is doing, a clock, its last few steps, the question it waits on, and the
 * answer and dismiss actions for it. `of` first settles whether the viewer owns the work, then
 * whether it waits on the viewer or on someone else. It then picks one WorkLineState in a fixed
 * order: taken over, waiting on you, waiting on another, ended, running or queued, and otherwise
 * waiting for a computer. Log lines are reduced by realSteps and openQuestion, which rest on
 * isCustody and askedWords. The word helpers turn counts, durations and names into header text,
 * and post and check assert how the resulting fields agree.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * The header's work lines, built from a conversation's work or from a thread turn.
 */
object WorkLines {
    /** Outcome texts that stand in for an answer and say nothing of their own. */
    @JvmField
    val STAND_IN_OUTCOMES = setOf("It finished.", "It did not finish.")

    /** Log events that only record who holds the work. */
    @JvmField
    val CUSTODY = listOf(
        " took it$",
        " took it back$",
        " put it back(?:: .*)?$",
        " gave it back(?:: .*)?$",
        " put it on the board$",
        " picked it up(?: again)?$",
        " asked to take it$"
    ).map { Regex(it) }

    fun of(work: ConversationWork, viewerId: String?, now: Instant?): WorkLine {
        val log = work.log
        // When viewerId is null, ownership is inferred from what only the owner receives: a log
        // kept for the owner, a private result, or any request details. With a viewer, the ids are
        // compared ignoring case.
        val mine = viewerId?.let { it.equals(work.ownerId, ignoreCase = true) }
            ?: (log?.forOwner == true || work.privateResult != null || work.requestDetails.isNotEmpty())
        // The execution state wins over the plain state when present; TERMINAL is tested on this
        // merged value, while stoppable also tests the raw work.state.
        val state = work.executionState ?: work.state
        val verdict = work.progress
        val steps = realSteps(log)
        val terminal = state in TERMINAL
        // "you" when the viewer asked, else the asker's name through first(), which may be null.
        val askedBy = when {
            work.askedByViewer -> "you"
            else -> first(work.askedByName)
        }
        val questions = work.questions
        val openQuestions = questions?.openCount ?: 0
        val taskWaitState = verdict?.taskState
        val questionsForYou = questions?.forYou
        val forYou = questionsForYou?.firstOrNull()
        // The owner must act when the task waits on an approval or consent card, or when it waits
        // for input and no list of questions for the viewer came at all (null, not merely empty).
        val ownerActionWaiting = mine && (
            taskWaitState in OWNER_CARD_WAITS ||
                (questionsForYou == null && taskWaitState == "waiting_for_input"))
        // Example: an asker named Ann gives "Ann"; with no asker but owned work it gives "you",
        // and otherwise null.
        val inputAsker = when {
            askedBy != null -> askedBy
            mine -> "you"
            else -> null
        }
        // Waiting on the viewer: a question for them, a pause they own, or an open question they asked.
        val actionWaiting = forYou != null || ownerActionWaiting ||
            (questionsForYou == null && openQuestions > 0 && inputAsker == "you")
        // Waiting on somebody other than the viewer.
        val personWaiting = !actionWaiting &&
            (openQuestions > 0 || (!mine && taskWaitState in WAITS_ON_PERSON))
        // With no open questions, a person wait can only come from a task wait state on someone
        // else's work, so it names the owner. With open questions and no list for the viewer, it
        // names the asker unless that is the viewer. Null falls back to "waiting on a reply".
        val waitingOn = when {
            !personWaiting -> null
            openQuestions <= 0 -> first(work.ownerName) ?: "its owner"
            questionsForYou == null && askedBy != "you" -> askedBy
            else -> null
        }
        val waitingFor = if (actionWaiting) "you" else waitingOn
        val waiting = actionWaiting || personWaiting
        val question = when {
            // The log's latest question comes first. Without one, a pause with no open question
            // names consent or approval, and any other case points the viewer to the conversation.
            actionWaiting -> openQuestion(log) ?: if (forYou == null && openQuestions <= 0) {
                if (taskWaitState == "waiting_for_consent") {
                    "It needs you to connect an account."
                } else {
                    "It needs your approval."
                }
            } else {
                "It asked you something in this conversation."
            }
            personWaiting -> openQuestion(log)
            else -> null
        }
        // A Reply targets the first question listed for the viewer; every other case the viewer
        // must settle goes through a card.
        val answer: WorkAnswer? = when {
            !actionWaiting -> null
            forYou != null -> WorkAnswer.Reply(forYou.messageId, forYou.id, forYou.ownerId, forYou.messageRevision)
            else -> WorkAnswer.Card(null)
        }
        // Null here, for example an open question the viewer asked on work they do not own, keeps
        // the branch at 100 from firing, so such a line falls to the WORKING branch below.
        val dismiss: WorkDismiss? = when {
            !actionWaiting -> null
            forYou != null -> WorkDismiss.PutAway(forYou.ownerId, forYou.id)
            mine -> WorkDismiss.Stop
            else -> null
        }
        val takenOver = log?.takenOver
        val lineState: WorkLineState
        val doing: String?
        if (takenOver != null) {
            lineState = WorkLineState.STOPPED
            doing = "taken over by ${takenOver.by}"
        } else if (actionWaiting && dismiss != null) {
            lineState = WorkLineState.WAITING_ON_YOU
            doing = "waiting on you"
        } else if (waiting) {
            lineState = WorkLineState.WORKING
            doing = waitingOn?.let { "waiting on $it" } ?: "waiting on a reply"
        } else if (terminal && verdict?.taskWaiting == true) {
            lineState = WorkLineState.WORKING
            doing = if (taskWaitState == "waiting_for_input") {
                "waiting on a reply"
            } else {
                verdict?.taskStateWords ?: "Working"
            }
        } else if (terminal) {
            // Only completed or finished count as DONE; failed, interrupted and stood_down read as
            // STOPPED.
            lineState = if ((state == "completed" || state == "finished") && !waiting) {
                WorkLineState.DONE
            } else {
                WorkLineState.STOPPED
            }
            // The reply went out while the task itself stays open.
            val replyShared = verdict?.taskState == "result_shared" ||
                (work.delivery?.state == "delivered" && work.delivery?.taskComplete == false)
            doing = when {
                lineState == WorkLineState.DONE -> if (replyShared) "Reply shared \u00b7 task open" else "answered"
                work.computerLost -> "ended: its computer went offline"
                state == "stood_down" -> "stood down"
                state == "failed" -> "failed"
                else -> "stopped"
            }
        } else if (work.waitingReason.isNullOrBlank() && verdict?.state != "waiting_for_device") {
            val started = if (verdict != null) {
                // Started means a start time, or any verdict state past queued, claimed and
                // starting. Example: verdict state "claimed" with no startedAt is not started, so
                // the line is QUEUED with "waiting to start".
                verdict.startedAt != null || verdict.state !in setOf("queued", "claimed", "starting")
            } else {
                state != "queued"
            }
            // A delay behind an earlier request keeps even a started run in the queue.
            if (started && verdict?.delayReason != "earlier_request") {
                lineState = WorkLineState.WORKING
                doing = if (state == "stopping") "stopping" else doingNow(steps, verdict, state)
            } else {
                lineState = WorkLineState.QUEUED
                doing = if (verdict?.delayReason == "earlier_request") {
                    "next, after the request above"
                } else {
                    "waiting to start"
                }
            }
        } else {
            lineState = WorkLineState.WAITING_FOR_COMPUTER
            doing = null
        }
        val waitingOnYou = lineState == WorkLineState.WAITING_ON_YOU
        // When the question was asked: the question's own time, else when a finished turn ended.
        val askedAt = if (waitingOnYou) {
            // The question's own time wins; otherwise the end time of an ended turn. If neither
            // exists, askedAt is null.
            forYou?.askedAt ?: verdict?.takeIf { it.terminal }?.finishedAt
        } else {
            null
        }
        val waitingMillis = askedAt?.let {
            // The reference time falls back from the given now to when the verdict was observed,
            // then to the system clock. maxOf keeps clock skew from giving a negative wait.
            val instant = now ?: verdict?.observedAt ?: Instant.now()
            maxOf(0L, instant.toEpochMilli() - it.toEpochMilli())
        }
        // Lines not waiting on you show run time; waiting lines show time since the question, and
        // an ended one with no ask time shows no clock.
        val clock = when {
            !waitingOnYou -> verdict?.elapsed(now)
            waitingMillis != null -> waitingMillis
            terminal -> null
            else -> verdict?.elapsed(now)
        }

        // Work steps only show once the work has ended.
        val shownSteps = steps.filter { terminal || it.mark != LogMark.WORK }
        val total = log?.let {
            // An owner's log with a positive step count uses that count, else its milestones, but
            // never fewer than the real steps. Example: 2 milestones and 5 real steps give 5.
            maxOf(if (it.forOwner && it.steps > 0) it.steps else it.milestones, steps.size)
        } ?: 0
        val waitingEnded = lineState == WorkLineState.DONE || lineState == WorkLineState.STOPPED
        val portable = work.id.lowercase()
        val who = who(work.agentName, work.ownerName, mine, log?.ownerName)
        // Example outputs: a wait gives "asked 5 min ago", an ended line uses
        // WorkProgress.durationWords, and a running one gives "3:07".
        val clockWords = clock?.let {
            when {
                waitingMillis != null -> askedAgoWords(it)
                waitingEnded -> WorkProgress.durationWords(it)
                else -> clockWords(it)
            }
        }
        val computer = computer(work.deviceLabel, work.ownerName, mine)
        // Its owner can stop it, and so can whoever asked for it from a chat message.
        val stoppable = !terminal && state != "stopping" && work.state != "stopping" &&
            (mine || (work.askedByViewer && work.sourceMessageId?.let { ChatApi.isUuid(it) } == true))
        // Only a delivered reply whose message id is a UUID yields an id, lowercased like the work
        // id.
        val replyMessageId = work.delivery?.takeIf { it.state == "delivered" }?.messageId
            ?.takeIf { ChatApi.isUuid(it) }?.lowercase()

        // The title shows only when it is nonblank and not personal. Answer and dismiss are kept
        // only for WAITING_ON_YOU, so a waiting line that fell to WORKING carries neither.
        val line = WorkLine(
            portable,
            who,
            mine,
            lineState,
            doing,
            log?.item?.let { it.title.takeIf { t -> t.isNotBlank() && !it.personal } },
            clock,
            clockWords,
            shownSteps.takeLast(3).map { it.text },
            total,
            shownSteps.lastOrNull()?.text,
            question,
            waitingFor,
            computer,
            inputAsker,
            stoppable,
            replyMessageId,
            if (waitingOnYou) answer else null,
            if (waitingOnYou) dismiss else null
        )
        // These postconditions tie the fields together: an ended line is never stoppable, and a
        // line waiting on you carries a question.
        post(!line.canStop || !terminal) { "Stop only while it goes on" }
        post(!waitingOnYou || line.question != null) { "waiting on you: the question it waits on" }
        // A PutAway must name a question in the viewer's list; any other dismiss on a waiting line
        // requires owned work.
        post(
            !waitingOnYou ||
                ((line.dismiss as? WorkDismiss.PutAway)?.let { away ->
                    questionsForYou?.any { it.id == away.waitId } == true
                } ?: mine)
        ) { "it puts away a question Waiting on you lists, or its owner stops it" }
        return line
    }

    /**
     * A thread turn always belongs to the viewer, so mine is true and the worker is "Chief" or
     * "Chief in the cloud".
     */
    fun ofTurn(turn: ThreadTurn, waitingOnYou: Boolean, now: Instant?): WorkLine {
        // An "unknown" state becomes STOPPED with "status unconfirmed" and no clock.
        val unconfirmed = turn.state == "unknown"
        val progress = turn.progress
        val activity = turn.activity.filter { it.isNotBlank() }
        // While it runs, its last activity is what it is doing, not a step.
        val live = !unconfirmed && turn.state in setOf("accepted", "running")
        val millis = if (unconfirmed || progress == null) null else progress.elapsed(now)
        val waitingToStart = turn.state in setOf("queued", "claimed", "starting")
        // Waiting on you outranks the queue; a queued turn with a waiting notice waits for a
        // computer instead.
        val lineState = when {
            unconfirmed -> WorkLineState.STOPPED
            waitingOnYou -> WorkLineState.WAITING_ON_YOU
            waitingToStart -> if (turn.record.waitingNotice != null) {
                WorkLineState.WAITING_FOR_COMPUTER
            } else {
                WorkLineState.QUEUED
            }
            else -> WorkLineState.WORKING
        }
        val doing = when {
            unconfirmed -> "status unconfirmed"
            waitingToStart -> if (progress?.delayReason == "earlier_request") {
                "next, after the request above"
            } else {
                "waiting to start"
            }
            turn.state == "stopping" -> "stopping"
            else -> (if (live) activity.lastOrNull() else null) ?: progress?.summary ?: "Working"
        }
        val line = WorkLine(
            turn.id,
            if (turn.cloud) "Chief in the cloud" else "Chief",
            true,
            lineState,
            doing,
            null,
            millis,
            millis?.let { clockWords(it) },
            (if (live) activity.dropLast(1) else activity).takeLast(3),
            activity.size,
            activity.lastOrNull(),
            null,
            if (waitingOnYou) "you" else null,
            if (!turn.cloud) turn.machine?.takeUnless { it.isBlank() }?.let { "your $it" } else null,
            null,
            turn.operationId != null && turn.state != "stopping",
            null,
            if (waitingOnYou) WorkAnswer.Card(null) else null,
            if (waitingOnYou) WorkDismiss.Stop else null
        )
        check(ContractKind.POSTCONDITION, line.mine && line.steps.size <= 3) { "the person's own turn, briefly" }
        return line
    }

    fun answerWords(words: String?): String? =
        if (words == null || words.isBlank() || words.trim() in STAND_IN_OUTCOMES) null else words

    fun isCustody(l: LogLine): Boolean =
        l.kind == LogKind.EVENT &&
            l.mark in setOf(LogMark.HANDOFF, LogMark.NOTE, LogMark.ASK) &&
            CUSTODY.any { it.containsMatchIn(l.text) }

    fun askedWords(l: LogLine): String? {
        if (l.kind != LogKind.EVENT || l.mark != LogMark.ASK || isCustody(l)) return null
        // Strips an "Asked: " or "Needs a person: " lead. An empty remainder or "Back with a
        // person" gives null, as does a custody ask such as " asked to take it".
        val words = Regex("^(?:Asked|Needs a person): ").replace(l.text, "").trim()
        return words.takeIf { it.isNotEmpty() && it != "Back with a person" }
    }

    /** The log's steps, without custody, asks, comments or plain events, and no text twice in a row. */
    fun realSteps(log: RunLog?): List<LogLine> {
        val steps = ArrayList<LogLine>()
        for (line in log?.lines.orEmpty()) {
            if (isCustody(line) || line.mark == LogMark.ASK || line.mark == LogMark.COMMENT) continue
            // Of the plain events, only LAPSE and FAILED are kept as steps.
            if (line.kind == LogKind.EVENT && line.mark != LogMark.LAPSE && line.mark != LogMark.FAILED) continue
            // A repeat replaces the step before it.
            if (steps.isNotEmpty() && steps.last().text == line.text) {
                // The later line replaces the earlier one. Example: A, A, B gives the second A,
                // then B, while A, B, A keeps all three.
                steps[steps.size - 1] = line
            } else {
                steps.add(line)
            }
        }
        post(
            steps.withIndex().none { (index, line) ->
                isCustody(line) || (index > 0 && steps[index - 1].text == line.text)
            }
        ) { "real steps, each once in a row" }
        return steps
    }

    /** The latest question the log asked. */
    fun openQuestion(log: RunLog?): String? {
        // Walks from newest to oldest, so the first line that askedWords accepts is the latest
        // question.
        for (line in log?.lines.orEmpty().asReversed()) {
            val words = askedWords(line)
            if (words != null) return words
        }
        return null
    }

    fun allStepsWords(count: Int): String {
        pre(count >= 0) { "a count" }
        // Example: 0 gives "The whole log" and 3 gives "All 3 steps".
        val words = if (count > 0) "All " + stepsWords(count) else "The whole log"
        check(ContractKind.POSTCONDITION, words != "All steps") { "a count, or the whole log" }
        return words
    }

    fun askedAgoWords(millis: Long): String {
        pre(millis >= 0L) { "a nonnegative duration" }
        val minutes = millis / 60000
        val hours = minutes / 60
        val days = hours / 24
        // Integer division floors each unit. Examples: 59,999 ms gives "asked just now" and 90
        // minutes gives "asked 1 hour ago".
        val words = when {
            minutes < 1L -> "asked just now"
            hours < 1L -> "asked $minutes min ago"
            days < 1L -> "asked $hours hour" + (if (hours == 1L) "" else "s") + " ago"
            else -> "asked $days day" + (if (days == 1L) "" else "s") + " ago"
        }
        check(ContractKind.POSTCONDITION, words.startsWith("asked ")) { "when it asked" }
        return words
    }

    /** Minutes and seconds under an hour, else how many hours or days it has run. */
    fun clockWords(millis: Long): String {
        pre(millis >= 0L) { "a nonnegative duration" }
        val seconds = millis / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        val words = when {
            // Under an hour, minutes stay below 60 and seconds are padded. Example: 187,000 ms
            // gives "3:07", and 3,600,000 ms gives "running 1 hour".
            hours < 1L -> "$minutes:" + (seconds % 60).toString().padStart(2, '0')
            days < 1L -> "running $hours hour" + (if (hours == 1L) "" else "s")
            else -> "running $days day" + (if (days == 1L) "" else "s")
        }
        check(
            ContractKind.POSTCONDITION,
            Regex("^\\d+:\\d\\d$").matches(words) || words.startsWith("running ")
        ) { "a clock or how long it has run" }
        return words
    }

    /** The computer's name, owned by the viewer or by its owner unless the name already says whose. */
    fun computer(label: String?, ownerName: String?, mine: Boolean): String? {
        // A blank label, the bare name "Chief", or one over 200 characters gives no computer at
        // all.
        val name = label?.trim()?.takeIf { it.isNotEmpty() && it != "Chief" && it.length <= 200 } ?: return null
        val owners = first(ownerName)?.let { "$it's" }
        // Folding curly apostrophes and case lets the label "ann's laptop" match an owner whose
        // name from first() is "Ann".
        val fold = { s: String -> s.replace('\u2019', '\'').lowercase() }
        // A name that already says whose is kept, for example "Ann’s Mac". Otherwise an owned
        // "Mac" becomes "your Mac" and another's becomes "Ann's Mac".
        val words = when {
            Regex("^\\S+['\u2019]s ").containsMatchIn(name) ||
                (owners != null && fold(name).startsWith(fold(owners) + " ")) -> name
            mine -> "your $name"
            owners != null -> "$owners $name"
            else -> name
        }
        check(ContractKind.POSTCONDITION, words.endsWith(name)) { "the computer, by its name" }
        return words
    }

    /**
     * A given computerName overrides the line's own name. Example: DONE with "answered", elapsed
     * "2 min" and 4 steps gives "answered in 2 min · 4 steps". A shared reply omits the " in "
     * part, and WAITING_ON_YOU ignores the doing words.
     */
    fun headWords(line: WorkLine, computerName: String? = null): String {
        val stepsPart = line.stepCount.takeIf { it > 0 }?.let { " \u00b7 " + stepsWords(it) } ?: ""
        val doing = when (line.state) {
            WorkLineState.WORKING -> line.doing ?: "Working"
            WorkLineState.WAITING_ON_YOU -> "waiting on you"
            WorkLineState.QUEUED -> line.doing ?: "waiting to start"
            WorkLineState.WAITING_FOR_COMPUTER -> "waiting for " + (computerName ?: line.computer ?: "a computer")
            WorkLineState.DONE -> (line.doing ?: "answered") +
                (line.elapsed?.takeIf { line.doing != "Reply shared \u00b7 task open" }?.let { " in $it" } ?: "") +
                stepsPart
            WorkLineState.STOPPED -> (line.doing ?: "stopped") +
                (line.elapsed?.let { " after $it" } ?: "") +
                stepsPart
        }
        check(ContractKind.POSTCONDITION, doing.isNotEmpty()) { "the header's words" }
        return doing
    }

    fun waitingHeadWords(line: WorkLine): String {
        val elapsed = line.elapsed
        // A null or blank elapsed is dropped from the list, so the result is either "waiting on
        // you" or "waiting on you · <elapsed>".
        val words = listOfNotNull("waiting on you", elapsed?.takeUnless { it.isBlank() }).joinToString(" \u00b7 ")
        check(
            ContractKind.POSTCONDITION,
            words.startsWith("waiting on you") && !words.trimStart().startsWith("\u00b7")
        ) { "the waiting words, never led by a separator" }
        return words
    }

    /** Who does the work: its own name, unless that is only a generic Chief name. */
    fun who(agentName: String?, ownerName: String?, mine: Boolean, logOwnerName: String?): String {
        val name = agentName?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
        // Generic names are "Chief", "Chief on …", "Chief in the cloud" and any name ending in "'s
        // Chief". A missing or overlong name also counts as generic.
        val generic = name == null ||
            Regex("^Chief(?: on .+| in the cloud)?$").matches(name) ||
            name.endsWith("'s Chief") ||
            name.endsWith("\u2019s Chief")
        // The work's owner name is preferred over the one recorded in the log.
        val owner = first(ownerName) ?: first(logOwnerName)
        val words = when {
            // A name that is not generic is never null here.
            !generic -> name!!
            mine -> "Your Chief"
            owner != null -> "$owner's Chief"
            else -> "Chief"
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "who does it" }
        return words
    }

    fun stepsWords(count: Int): String {
        pre(count >= 0) { "a count" }
        // Example: 1 gives "1 step" and 0 gives "0 steps".
        return "$count step" + (if (count == 1) "" else "s")
    }

    fun first(name: String?): String? = ConversationWork.firstName(name)

    fun metaWords(line: WorkLine): String? =
        listOfNotNull(line.computer?.let { "On $it" }, line.forWhom?.let { "for $it" })
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" \u00b7 ")

    /** The clock shows only while the work is under way or waits to start. */
    fun headClock(line: WorkLine): String? {
        val elapsed = line.elapsed
        // DONE, STOPPED and WAITING_ON_YOU lines get no head clock.
        return elapsed.takeIf {
            line.state in setOf(WorkLineState.WORKING, WorkLineState.QUEUED, WorkLineState.WAITING_FOR_COMPUTER)
        }
    }

    /**
     * "stopping" is not terminal, so a stopping run still takes the running branches.
     */
    @JvmField
    val TERMINAL = setOf("completed", "finished", "failed", "interrupted", "stood_down")

    /** What it is doing now: its last work step, else its progress summary, else words for its state. */
    fun doingNow(
        steps: List<LogLine>,
        progress: WorkProgress?,
        executionState: String?
    ): String {
        // Only WORK-marked steps count, and the latest one wins.
        val working = steps.lastOrNull { it.mark == LogMark.WORK }
        val doing = working?.text
            ?: progress?.summary
            ?: when (executionState) {
                "queued" -> "Starting"
                "claimed" -> "Preparing"
                "starting" -> "Starting"
                "stopping" -> "Stopping"
                "unknown" -> "Checking it still runs"
                else -> "Working"
            }
        check(ContractKind.POSTCONDITION, doing.isNotEmpty()) { "what it is doing" }
        return doing
    }

    /**
     * These cover owner cards plus plain input; they count as waiting on a person only when the
     * viewer is not the owner.
     */
    @JvmField
    val WAITS_ON_PERSON = setOf(
        "waiting_for_input",
        "waiting_for_approval",
        "waiting_for_consent"
    )

    // Pauses its owner settles on a card.
    @JvmField
    val OWNER_CARD_WAITS = setOf("waiting_for_approval", "waiting_for_consent")
}
