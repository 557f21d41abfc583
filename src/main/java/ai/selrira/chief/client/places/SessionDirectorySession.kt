package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string

import java.io.File
import java.time.Instant

import kotlinx.serialization.json.JsonElement

/**
 * One observed session as the Sessions directory lists it, read from Core's row.
 * Unobserved tells apart from exited by [presence], never by absence of data. The raw
 * row is kept as [evidence]; nothing shows it.
 */
public data class SessionDirectorySession(
    /** The stable membership key that names the directory row (`factKey` on the wire). */
    public val factKey: String,
    public val displayName: String,
    public val provider: String,
    public val machine: String?,
    public val nativeSessionId: String?,
    public val workspace: String?,
    public val observedAt: Instant?,
    public val presence: String,
    public val freshness: String,
    /** The raw note on where the session's name came from. */
    public val nameProvenance: JsonElement?,
    /** The raw output-route note. */
    public val route: JsonElement?,
    /** The raw row as read; never shown. */
    public val evidence: JsonElement,
    /** The newest known output excerpt, if any. */
    public val lastOutputExcerpt: String?,
    public val lastActivityAt: Instant?,
    /** The owning drive's id, from the managed observation or else the route's owner. */
    public val driveId: String?,
    /** The binding's id, present only when a managed observation names a drive. */
    public val bindingId: String?,
    /** The session's inbox facts, or null when Core has nothing to report. */
    public val delivery: SessionDeliveryFacts?,
    /** Compact liveness behind the presence word, or null. */
    public val activity: SessionActivity?,
) {
    /**
     * The delivery summary. Open and passive-expired facts are stated each on its own,
     * so neither wording swallows the other; null when there is nothing to say.
     */
    public val waitingWords: String?
        get() {
            val facts = delivery ?: return null
            val parts = buildList {
                if (facts.open > 0) {
                    val words = if (facts.open == 1) "1 message waiting" else "${facts.open} messages waiting"
                    val suffix = if (facts.unknown > 0) " · delivery unconfirmed" else if (facts.queued > 0) " · queued" else ""
                    add(words + suffix)
                }
                when (facts.passiveExpired) {
                    0 -> Unit
                    1 -> add("1 context message expired before delivery")
                    else -> add("${facts.passiveExpired} context messages expired before delivery")
                }
            }
            return parts.takeIf { it.isNotEmpty() }?.joinToString("")
        }

    /**
     * How this session is addressed in Chat, or null when [factKey] is longer than 200
     * characters. The qualifiers, not the display name, tell apart two sessions of the
     * same kind and display name.
     */
    public val recipient: ChatRecipient?
        get() {
            val key = factKey.takeIf { it.length <= 200 } ?: return null
            val title = if (machine == null) displayName else "$displayName" + machine
            val qualifiers = listOfNotNull(
                provider,
                machine,
                factKey.split(*charArrayOf()).getOrNull(1),
                workspace?.let { File(it).name },
                nativeSessionId,
            ).joinToString("")
            return ChatRecipient(key, title, qualifiers)
        }

    public companion object {
        /**
         * Read one wire object into the snapshot row. A row without Core's membership
         * key has no directory identity, so it yields null.
         */
        public fun of(value: JsonElement): SessionDirectorySession? {
            val factKey = ChatJson.text(value["factKey"]) ?: return null
            val managed = value["nativeObservations"]["observations"].array
                .orEmpty()
                .mapNotNull { it["managed"] }
            val management = managed.firstOrNull { ChatJson.text(it["driveId"]) != null }
            return SessionDirectorySession(
                factKey = factKey,
                displayName = ChatJson.text(value["displayName"]) ?: ChatJson.text(value["name"]) ?: factKey,
                provider = ChatJson.text(value["harness"]) ?: ChatJson.text(value["provider"]) ?: "Unknown provider",
                machine = ChatJson.text(value["machineLabel"]),
                nativeSessionId = ChatJson.text(value["nativeSessionId"]),
                workspace = ChatJson.text(value["repoRoot"]) ?: ChatJson.text(value[""]),
                observedAt = ChatJson.date(value["presence"]["observedAt"]),
                // Core's own word (observed, exited, unobserved); unknown only when it sends none.
                presence = value["presence"]["state"].string ?: "unknown",
                freshness = value["presence"]["freshness"].string ?: "unobserved",
                nameProvenance = value["nameProvenance"],
                route = value["route"],
                evidence = value,
                lastOutputExcerpt = ChatJson.text(value["lastOutputExcerpt"]),
                lastActivityAt = ChatJson.date(value["lastActivityAt"]),
                // The managed observation's drive wins over the route owner's.
                driveId = management?.let { ChatJson.text(it["driveId"]) } ?: ChatJson.text(value["route"]["owner"]["driveId"]),
                bindingId = management?.let { ChatJson.text(it["bindingId"]) },
                delivery = SessionDeliveryFacts.of(value["delivery"]),
                activity = SessionActivity.of(value["presence"]["activity"]),
            )
        }
    }
}
