/*
 * Turns one key's summary, plus its record when loaded, into everything a row shows: kind, title,
 * account line, mark, state, problem, last-check text and which actions apply. Kind is fixed at
 * construction from the adapter, or from the service when the adapter gives nothing more specific.
 * Most other properties branch on it. Local keys also get a machine and a source, taken from the
 * record's local part or parsed from their label in the second init block. Every other property is
 * recomputed on each read. Time-dependent text takes the current instant as a parameter.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.KeyLocal
import ai.selrira.chief.client.places.KeyRecord
import ai.selrira.chief.client.places.KeyService
import ai.selrira.chief.client.places.KeySummary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefIcon
import java.time.Duration
import java.time.Instant

/**
 * One key as a row: what it is, what it says and what can be done with it, built from its
 * summary and, when loaded, its record.
 */
class KeyRow(val summary: KeySummary, val record: KeyRecord?) {
    init {
        // A present record must carry the summary's handle, so the record-first fallbacks below
        // never mix data from two keys.
        pre(record == null || record.handle == summary.handle) { "a key's detail is its own" }
    }

    val handle: String get() = summary.handle

    /**
     * Falls back from the record's id to the summary's id to the handle, so it is never null.
     */
    val keyId: String get() = record?.id ?: summary.id ?: summary.handle

    /** What it is: by adapter first, by service when the adapter names nothing more specific. */
    val kind: KeyKind = (record?.adapter ?: summary.adapter)?.let(KeyKind::ofAdapter)
        ?.takeUnless { it == KeyKind.OTHER } ?: KeyKind.ofService(summary.service)

    /**
     * Fixed names for known services. Other kinds fall back through the service title, the names
     * and finally the handle, so the title is never null.
     */
    val title: String
        get() = when (kind) {
            KeyKind.GOOGLE -> "Google"
            KeyKind.MICROSOFT -> "Microsoft 365"
            KeyKind.DROPBOX -> "Dropbox"
            KeyKind.EVERNOTE -> "Evernote"
            KeyKind.TELEGRAM -> "Telegram"
            KeyKind.MEMORY -> "Memory"
            KeyKind.CONVERSATIONS -> "Conversations"
            KeyKind.PRACTICE -> "Practice account"
            // A local key's own source is its title.
            KeyKind.LOCAL -> source ?: summary.name ?: summary.handle
            else -> summary.serviceTitle ?: summary.name ?: record?.name ?: summary.handle
        }

    val local: KeyLocal? get() = record?.local

    /**
     * Machine and source are assigned once in the init block below, after kind, which that block
     * reads.
     */
    val machine: String?

    val source: String?

    init {
        // A local key's label may name its source and machine: "<source> on <machine>".
        val parts = if (kind == KeyKind.LOCAL) {
            // A missing label becomes "", which matches no prefix, so parts is null.
            localParts(record?.account ?: summary.account ?: summary.name ?: "")
        } else {
            null
        }
        // The record's device wins over the summary's machine, which wins over the machine parsed
        // from the label.
        machine = record?.local?.device ?: summary.machine ?: parts?.second
        // The record's source code is mapped to a title first. For example, a label "Obsidian
        // notes on Studio" yields the source "Obsidian" and the machine "Studio".
        source = localSource(record?.local?.source) ?: parts?.first
        // Parsing only happens for local keys, so parts is non-null only when the kind is LOCAL.
        post(parts == null || kind == KeyKind.LOCAL) { "only a local key names a machine" }
    }

    /**
     * Null for any key without a local part. Otherwise the reported program, or one derived from
     * the source code.
     */
    val program: String?
        get() = local?.let { l -> l.program ?: localProgram(l.source) }

    val account: String?
        get() = when (kind) {
            KeyKind.MEMORY -> "Your memory"
            KeyKind.CONVERSATIONS -> "Your conversations"
            KeyKind.LOCAL -> machine?.let { "Read on $it" }
            // Without a service id, MCP and connector keys show a generic label instead of an
            // account.
            KeyKind.MCP ->
                if (summary.serviceId == null) "MCP server" else summary.account ?: record?.account ?: "MCP server"
            KeyKind.CONNECTOR ->
                if (summary.serviceId == null) "HTTP API" else summary.account ?: record?.account ?: "HTTP API"
            // Never collapses to ""
            else -> summary.account ?: record?.account
        }

    /** The words that say this key is connected. */
    val connectedWords: String
        get() = when (kind) {
            // These kinds are described by title alone. MCP and connector keys add their tool
            // count, and the rest add the account.
            KeyKind.MEMORY, KeyKind.CONVERSATIONS, KeyKind.PRACTICE, KeyKind.LOCAL, KeyKind.WEBHOOK ->
                KeyWords.connected(title)
            KeyKind.MCP -> KeyWords.connected(title, count = summary.tools, unit = "tool")
            KeyKind.CONNECTOR -> KeyWords.connected(title, count = summary.tools, unit = "request")
            else -> KeyWords.connected(title, account)
        }

    /** The key's picture: the service's own mark, else one picked by kind. */
    val mark: KeyMark
        get() = summary.serviceMark?.let(KeyMark::of) ?: when (kind) {
            KeyKind.GOOGLE -> KeyMark.Letter("G")
            KeyKind.MICROSOFT -> KeyMark.Letter("M")
            KeyKind.DROPBOX -> KeyMark.Letter("D")
            KeyKind.EVERNOTE -> KeyMark.Letter("E")
            KeyKind.TELEGRAM -> KeyMark.Letter("T")
            KeyKind.MEMORY -> KeyMark.Icon(ChiefIcon.MEMORY)
            KeyKind.CONVERSATIONS -> KeyMark.Icon(ChiefIcon.MESSAGE)
            KeyKind.PRACTICE -> KeyMark.Icon(ChiefIcon.DOC)
            KeyKind.LOCAL -> localMark(source)
            // These kinds have no fixed picture, so a letter is taken from the title.
            KeyKind.MCP, KeyKind.CONNECTOR, KeyKind.OTHER, KeyKind.AGENT_SYSTEM -> KeyWords.letter(title)
            KeyKind.WEBHOOK -> KeyMark.Icon(ChiefIcon.LINK)
        }

    /** How it stands. null when there is no record. */
    fun state(now: Instant): KeyState? {
        // A local key's state comes only from its local health. Status, expiry and tests are not
        // consulted.
        local?.let { return localState(it) }
        record ?: return null
        // An explicit status on the record overrides every computed state.
        record.status?.let { return KeyState.Said(it.words, kind = it.kind) }
        when {
            kind == KeyKind.PRACTICE -> return KeyState.Practice
            !enabled -> return KeyState.Off
            // A failing health check means NotWorking for connectors and NeedsReconnecting for
            // every other kind.
            summary.health?.ok == false -> return if (kind == KeyKind.CONNECTOR) KeyState.NotWorking else KeyState.NeedsReconnecting
        }
        // Expiry is checked before the last test.
        val exp = record.expiresAt?.let(ChiefTime::date)
        // Expiry at or before now is Expired. Under 30 days (2,592,000 seconds) away is Expiring:
        // 29 days left gives Expiring, while 31 days falls through to the test checks.
        when {
            exp != null && !exp.isAfter(now) -> return KeyState.Expired
            exp != null && Duration.between(now, exp).seconds < 30 * 24 * 3600
            -> return KeyState.Expiring(KeyWords.expiry(exp, now))
        }
        // Any recorded problem or failed last test counts as a failure, even when health reported
        // nothing.
        if (record.problem != null || record.lastTestOk == false)
            return if (kind == KeyKind.CONNECTOR) KeyState.NotWorking else KeyState.NeedsReconnecting
        return KeyState.Connected
    }

    /**
     * Being turned off wins over any health value. Health strings not listed here read "Not
     * reported yet".
     */
    fun localState(l: KeyLocal): KeyState = when {
        !enabled || l.health == "disabled" || l.health == "off" -> KeyState.Off
        l.health == "running_not_read" ->
            KeyState.Said(
                "${program ?: "Its program"} is running on ${machine ?: "its machine"} " +
                    "but isn't read",
                kind = "bad")
        l.health == "reading" -> KeyState.Said("Reading", kind = "ok")
        else -> KeyState.Said("Not reported yet", kind = "muted")
    }

    val problem: String?
        get() {
            // A local key shows its detail only while enabled and in the running_not_read state.
            local?.let { return if (!enabled || it.health != "running_not_read") null else it.detail }
            val r = record
            // Checked in order: the record's problem, then the problem from failing health, then
            // the last error, which is used only when the last test failed.
            return r?.problem
                ?: summary.health?.takeIf { it.ok == false }?.problem
                ?: if (r != null && r.lastTestOk == false) r.lastError else null
        }

    /**
     * Enabled when neither the record nor the summary says otherwise.
     */
    val enabled: Boolean get() = record?.enabled ?: summary.enabled ?: true

    /**
     * Local keys report when they were last heard from. Other keys need a health check time, or
     * this returns null.
     */
    fun checked(now: Instant): String? {
        local?.let { return localSince(it, now) }
        val s = summary.health?.checkedAt?.let(ChiefTime::date) ?: return null
        return "Checked ${KeyWords.ago(s, now)}"
    }

    /** When a local key was last heard from, or who turned it off. */
    fun localSince(l: KeyLocal, now: Instant): String? {
        val at = l.at?.let(ChiefTime::date)
        return when {
            // Gives null when the local part names no actor. The time is appended only when
            // present.
            !enabled || l.health == "disabled" ->
                l.by?.let { "By " + it.words + (l.at?.let { v -> ", ${KeyWords.past(v, now)}" } ?: "") }
            l.health == "reading" -> {
                // The last read time is preferred over the last report time.
                val date = l.lastReadAt?.let(ChiefTime::date) ?: at
                date?.let { "Last read ${KeyWords.ago(it, now)}" }
            }
            l.health == "running_not_read" -> at?.let { "Reported ${KeyWords.ago(it, now)}" }
            // Off because every folder is toggled off.
            l.health == "off" -> when {
                // "Every folder excluded" needs at least one folder. An empty list falls back to
                // the report time.
                l.folders.isNotEmpty() && l.folders.all { !it.on } -> "Every folder excluded"
                else -> at?.let { "Reported ${KeyWords.ago(it, now)}" }
            }
            else -> "${machine ?: "Its machine"} has not said what it reads"
        }
    }

    /**
     * Both testing and switching need a loaded record.
     */
    val testable: Boolean get() = summary.testable && record != null
    /**
     * Local keys can be switched only when their local part is marked as mine.
     */
    val switchable: Boolean get() = removable && record != null &&
        (kind != KeyKind.LOCAL || local?.mine == true)
    /**
     * Account services sign in again, MCP keys relist their tools and connectors go to the
     * assistant. Other kinds get null.
     */
    val reconnect: KeyReconnect?
        get() = when (kind) {
            KeyKind.GOOGLE -> KeyReconnect.Account(KeyService.GOOGLE)
            KeyKind.MICROSOFT -> KeyReconnect.Account(KeyService.MICROSOFT)
            KeyKind.DROPBOX -> KeyReconnect.Account(KeyService.DROPBOX)
            KeyKind.EVERNOTE -> KeyReconnect.Account(KeyService.EVERNOTE)
            KeyKind.TELEGRAM -> KeyReconnect.Account(KeyService.TELEGRAM)
            KeyKind.MCP -> KeyReconnect.ListTools
            KeyKind.CONNECTOR -> KeyReconnect.Assistant
            else -> null
        }

    /** Memory and conversations are never offered for removal. */
    val removable: Boolean get() = kind != KeyKind.MEMORY && kind != KeyKind.CONVERSATIONS

    /**
     * localParts drops the prefix plus the four characters of " on ", so "git repositories on Mac"
     * gives ("git", "Mac"). A label with nothing after " on " gives null.
     */
    companion object {
        /**
         * Splits a label like "Obsidian notes on <machine>" into the source's title and the
         * machine. Null when it names no known source, or no machine after " on ".
         */
        fun localParts(label: String): Pair<String, String>? =
            listOf(
                "Obsidian notes" to "Obsidian",
                "iMessage" to "Messages",
                "Granola meeting notes" to "Granola",
                "Contacts" to "Contacts",
                "git repositories" to "git",
                "Claude Code sessions" to "Claude Code sessions",
                "Codex sessions" to "Codex sessions",
                "Kimi Code sessions" to "Kimi Code sessions",
                "Muse sessions" to "Muse sessions",
                "Antigravity sessions" to "Antigravity sessions",
            ).firstOrNull { (prefix, _) -> label.startsWith("$prefix on ") }
                ?.let { (prefix, program) ->
                    label.drop(prefix.length + 4).trim().ifEmpty { null }?.let { machine -> program to machine }
                }

        /** A local source's title. Unknown is absence, never an invented title. */
        fun localSource(s: String?): String? = when (s) {
            "obsidian" -> "Obsidian"
            "folder" -> "Shared folders"
            "imessage" -> "Messages"
            "granola" -> "Granola"
            "contacts" -> "Contacts"
            "git" -> "git"
            "claude_code" -> "Claude Code sessions"
            "codex" -> "Codex sessions"
            "kimi" -> "Kimi Code sessions"
            "muse" -> "Muse sessions"
            "antigravity" -> "Antigravity sessions"
            "shell" -> "Commands"
            else -> null
        }

        /**
         * Session sources get a program name without the word "sessions". Any other code falls
         * back to its source title.
         */
        fun localProgram(s: String?): String? = when (s) {
            "claude_code" -> "Claude Code"
            "codex" -> "Codex"
            "imessage" -> "Messages"
            "kimi" -> "Kimi Code"
            "muse" -> "Muse"
            "antigravity" -> "Antigravity"
            else -> localSource(s)
        }

        /** A local key's picture is its source; a laptop when the source is unknown. */
        fun localMark(s: String?): KeyMark = if (s == null) KeyMark.Icon(ChiefIcon.LAPTOP) else when (s) {
            "Antigravity sessions", "Codex sessions", "Claude Code sessions", "Kimi Code sessions",
                "git", "Muse sessions",
                -> KeyMark.Icon(ChiefIcon.TERMINAL)
            "Contacts" -> KeyMark.Icon(ChiefIcon.PERSON)
            "Messages" -> KeyMark.Icon(ChiefIcon.MESSAGE)
            else -> KeyWords.letter(s)
        }
    }
}
