package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * The account's notification routing, as `chief_notification_settings` returns
 * it inside `account`.
 *
 * `previews` is read as true when the answer leaves it out.
 */
public class NotificationPreferences(
    /** The settings' revision, a count of edits. */
    public val revision: Int,
    /** What produces a push, one of [notifyChoices]. */
    public val notify: String,
    /** Whether pushes show previews. */
    public val previews: Boolean,
    /** One of [mobileChoices]. */
    public val mobile: String,
    /** The end of the pause as the answer gives it, or null. */
    private val pausedUntil: String?,
    /** The quiet window, or null. */
    public val quietHours: QuietHours?,
) {
    init {
        // These repeat the reader's checks so preferences built directly keep the same rules.
        pre(revision >= 0) { "a revision counts edits" }
        pre(notify in notifyChoices && mobile in mobileChoices) {
            "notify and mobile are among their choices"
        }
    }

    /** `pausedUntil` as an instant, or null when there is none. */
    public val pausedUntilInstant: Instant?
        get() = pausedUntil?.let { ChiefTime.date(it) }

    /** Whether the pause is still running at `now`. */
    public fun paused(now: Instant): Boolean {
        val until = pausedUntilInstant ?: return false
        // A pause ending exactly at now counts as over. No pausedUntil means not paused.
        return until.isAfter(now)
    }

    public companion object {
        /** The keys a settings write may carry. */
        public val accountKeys: Set<String> =
            setOf("notify", "previews", "mobile", "pausedUntil", "quietHours")

        /** The values `notify` accepts. */
        public val notifyChoices: List<String> = listOf("messages", "all", "off")

        /** The values `mobile` accepts. */
        public val mobileChoices: List<String> = listOf("always", "away", "off")

        /** The start of tomorrow in `zone`, strictly after `now`. */
        public fun tomorrow(now: Instant, zone: ZoneId): Instant {
            val tomorrow =
                ZonedDateTime.ofInstant(now, zone)
                    .toLocalDate()
                    .plusDays(1)
                    .atStartOfDay(zone).toInstant()
            // The next local date starts after now, even when now is just before midnight: 23:30
            // local gives the midnight thirty minutes later.
            check(ContractKind.POSTCONDITION, tomorrow.isAfter(now)) { "tomorrow is later" }
            return tomorrow
        }

        /** The preferences out of a `chief_notification_settings` answer, read
            from `account`. */
        public fun of(answer: JsonElement): NotificationPreferences {
            val account = answer["account"]
            val values = account.get("values")
            // A negative or missing revision is reported as an unreadable answer here, so a bad
            // reply never reaches the constructor's precondition.
            val revision =
                account.get("revision").int?.takeIf { it >= 0 }
                    ?: throw ChiefError.unreadable("chief_notification_settings")
            val notify =
                values.get("notify").string?.takeIf { it in notifyChoices }
                    ?: throw ChiefError.unreadable("chief_notification_settings")
            val mobile =
                values.get("mobile").string?.takeIf { it in mobileChoices }
                    ?: throw ChiefError.unreadable("chief_notification_settings")
            // A null or JSON-null quietHours means no quiet window. Any other value must read
            // through QuietHours.of; if it yields null, the whole answer is unreadable rather than
            // the window being dropped.
            val quiet = values.get("quietHours").takeIf { it != null && it !is JsonNull }
            val quietHours =
                quiet?.let { QuietHours.of(it) }
                    ?: if (quiet != null) {
                        throw ChiefError.unreadable("chief_notification_settings")
                    } else {
                        null
                    }
            return NotificationPreferences(
                revision = revision,
                notify = notify,
                // A missing previews value reads as true.
                previews = values.get("previews").bool ?: true,
                mobile = mobile,
                pausedUntil = values.get("pausedUntil").string,
                quietHours = quietHours,
            )
        }

        /** The `values` write that sets the pause. */
        public fun pauseValue(until: Instant): JsonElement = JsonPrimitive(until.toString())
    }
}
