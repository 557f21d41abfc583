/*
 * Wraps the notification tool calls that read and edit account preferences, this device's sound
 * setting and per-conversation modes, and that report device permission and run test
 * notifications. Every method sends a tool name plus an optional JSON object through
 * ToolClient.call, and readings are parsed by each result type's `of` factory. Every edit sends
 * the revision the caller last read. Preconditions are checked with `pre` before any call, so bad
 * input never reaches the tool.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Notification preferences and this device's permission report.
 *
 * Every edit carries the revision it was read at.
 */
class NotificationsApi(private val tools: ToolClient) {
    /** Everything the preferences screen draws from. */
    suspend fun preferences(): NotificationPreferences {
        // Calling the tool with no arguments reads the account preferences, and the revision check
        // then runs on the parsed result.
        val reading = NotificationPreferences.of(tools.call("chief_notification_settings"))
        post(reading.revision >= 0) { "a revision counts edits" }
        return reading
    }

    /** Changes account preferences. */
    suspend fun change(
        values: Map<String, JsonElement>,
        revision: Int,
    ): NotificationPreferences {
        pre(revision >= 0) { "a revision read" }
        // An empty map, or any key outside accountKeys, fails here before a call is made.
        pre(values.isNotEmpty() && NotificationPreferences.accountKeys.containsAll(values.keys)) {
            "the account's values are notify, previews, mobile, pausedUntil and quietHours"
        }
        // Uses the same tool as the read, made an edit by the revision and values fields, and
        // returns the reading the tool sends back.
        val changed = NotificationPreferences.of(
            tools.call(
                "chief_notification_settings",
                ChiefJson.objectOf(
                    "revision" to revision,
                    "values" to JsonObject(values),
                ),
            ),
        )
        post(changed.revision >= 0) { "a revision counts edits" }
        return changed
    }

    /** Whether sound belongs to this device. */
    suspend fun deviceSound(): DeviceSound =
        DeviceSound.of(tools.call("chief_notification_settings", ChiefJson.objectOf("device" to true)))

    /** Returns the updated device sound reading. */
    suspend fun setDeviceSound(
        sound: Boolean,
        revision: Int,
    ): DeviceSound {
        pre(revision >= 0) { "a revision read" }
        // The device flag selects this device's settings, and sound is the only value sent, as a
        // JSON boolean.
        return DeviceSound.of(
            tools.call(
                "chief_notification_settings",
                ChiefJson.objectOf(
                    "device" to true,
                    "revision" to revision,
                    "values" to JsonObject(mapOf("sound" to JsonPrimitive(sound))),
                ),
            ),
        )
    }

    /** One conversation, resolved. */
    suspend fun mode(conversationId: String): ConversationNotificationMode {
        // The id must be 1 to 200 characters with no space character, so "" or "a b" fails while
        // other whitespace is not checked.
        pre(conversationId.isNotEmpty() && conversationId.length <= 200 && ' ' !in conversationId) {
            "a conversation is named by its id"
        }
        return ConversationNotificationMode.of(
            tools.call(
                "chief_notification_settings",
                ChiefJson.objectOf("conversationId" to conversationId),
            ),
        )
    }

    /**
     * Returns the updated reading.
     * Verifies the server stored the requested mode before returning.
     */
    suspend fun setMode(
        conversationId: String,
        mode: NotificationMode,
        revision: Int,
    ): ConversationNotificationMode {
        pre(conversationId.isNotEmpty() && conversationId.length <= 200 && ' ' !in conversationId) {
            "a conversation is named by its id"
        }
        pre(revision >= 0) { "a revision read" }
        // The mode goes over the wire as its raw value.
        val reading = ConversationNotificationMode.of(
            tools.call(
                "chief_notification_settings",
                ChiefJson.objectOf(
                    "conversationId" to conversationId,
                    "revision" to revision,
                    "mode" to mode.raw,
                ),
            ),
        )
        // Any difference between the returned mode and the requested one is raised as an
        // unreadable error for this tool, so callers never get a reading that disagrees with their
        // request.
        if (reading.mode != mode) throw ChiefError.unreadable("chief_notification_settings")
        return reading
    }

    /** Reports this device's permission and registration outcome. */
    suspend fun reportPermission(
        authorization: String,
        registrationError: String?,
    ) {
        // Only these three exact strings pass.
        pre(authorization in setOf("authorized", "denied", "not_determined")) { "an OS permission state" }
        // Alert, badge and sound all mirror this flag, so "denied" and "not_determined" both send
        // false for all three.
        val authorized = authorization == "authorized"
        val base =
            ChiefJson.objectOf(
                "authorization" to authorization,
                "alert" to authorized,
                "badge" to authorized,
                "sound" to authorized,
                "envelopeVersion" to 1,
            )
        // The registration failure detail is attached only when there is one.
        val status =
            if (registrationError != null) {
                // Adding a pair to the base object's map gives a new map, which is wrapped as a
                // JsonObject again.
                JsonObject(base + ("registrationError" to JsonPrimitive(registrationError)))
            } else {
                base
            }
        // The status object is nested under "status", and the tool's reply is discarded.
        tools.call("chief_notification_device", ChiefJson.objectOf("status" to status))
    }

    /** Whether this device can receive Chief notifications, and the last test's status. */
    suspend fun delivery(): NotificationDelivery? {
        val device = tools.call("chief_notification_device").get("device")
        // If registered cannot be read as a boolean, the whole result is null rather than a
        // partial delivery.
        val registered =
            device.get("registered").bool ?: return null
        // The last test's status comes from device.lastTest.status.
        return NotificationDelivery(
            registered = registered,
            lastTest = device.get("lastTest").get("status").string,
        )
    }

    /** Confirms an application-opened test. */
    suspend fun confirmTest(requestKey: UUID) {
        // The key is sent in its string form, together with opened set to true.
        tools.call(
            "chief_notification_test",
            ChiefJson.objectOf(
                "requestKey" to requestKey.toString(),
                "opened" to true,
            ),
        )
    }

    /** Asks the backend to deliver a test notification. */
    suspend fun sendTest() {
        // A fresh random key is made for each call and is not returned to the caller.
        val requestKey = UUID.randomUUID()
        tools.call(
            "chief_notification_test",
            ChiefJson.objectOf("requestKey" to requestKey.toString()),
        )
    }
}
