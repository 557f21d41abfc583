package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.DeviceSound
import ai.selrira.chief.client.places.NotificationDelivery
import ai.selrira.chief.client.places.NotificationPreferences
import ai.selrira.chief.client.places.NotificationsApi
import ai.selrira.chief.client.places.QuietHours
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.push.ChiefPush
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Notification choices.
 */
class NotificationChoices(private val api: NotificationsApi) {

    var preferences by mutableStateOf<NotificationPreferences?>(null)

    var failure by mutableStateOf<String?>(null)

    var saving by mutableStateOf(false)

    /**
     * This phone's alert sound. Separate from [preferences], and changed at its
     * own revision ([setSound]).
     */
    var sound by mutableStateOf<DeviceSound?>(null)

    /** What the test send reported. */
    var testResult by mutableStateOf<String?>(null)

    /** Delivery state as last read, including the outcome of the last test. */
    var delivery by mutableStateOf<NotificationDelivery?>(null)

    /**
     * Reads the preferences, this phone's sound and the delivery state, and
     * words the outcome of the last test.
     */
    suspend fun refresh() = try {
        // If a later read fails, values from the earlier reads stay in place. Failure is cleared
        // only after all three succeed.
        try {
            preferences = api.preferences()
            sound = api.deviceSound()
            delivery = api.delivery()
            testResult = when (delivery?.lastTest) {
                "sent" -> "Test sent. Open it to confirm delivery."
                "pending" -> "Test queued. Open it to confirm delivery."
                "opened" -> "Test opened on this device."
                "skipped", "failed" -> "Test could not be sent."
                "uncertain" -> "Test delivery is unknown."
                else -> null
            }
        } catch (error: Throwable) {
            // Failures the boundary counts get a general message before the error goes on.
            if (Boundary.fails(error)) {
                try {
                    failure = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    // An error raised while building the general message is dropped only if the
                    // boundary contains it. Otherwise it replaces the original error.
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            // A ChiefError then reaches the outer catch, which overwrites the general message with
            // its own. Other errors leave the general message and skip the invariant check.
            throw error
        }
        // Both this and the outer catch feed the invariant check in the also block.
        failure = null
    } catch (e: ChiefError) {
        failure = e.message
    }.also { checkInvariant() }

    suspend fun setNotify(value: String) {
        pre(value in NotificationPreferences.notifyChoices) { "messages, all or off" }
        change(mapOf("notify" to JsonPrimitive(value)))
    }

    suspend fun setMobile(value: String) {
        pre(value in NotificationPreferences.mobileChoices) { "always, away or off" }
        change(mapOf("mobile" to JsonPrimitive(value)))
    }

    suspend fun setPreviews(value: Boolean) {
        change(mapOf("previews" to JsonPrimitive(value)))
    }

    suspend fun pause(until: Instant = Instant.now().plusSeconds(60 * 60L)) {
        pre(until.isAfter(Instant.now())) { "a pause ends later" }
        change(mapOf("pausedUntil" to NotificationPreferences.pauseValue(until)))
    }

    suspend fun resume() = change(mapOf("pausedUntil" to JsonNull))

    suspend fun setQuietHours(hours: QuietHours?) {
        change(mapOf("quietHours" to (hours?.json ?: JsonNull)))
    }

    /** Changes this phone's sound; on a rejected change, rereads it. */
    suspend fun setSound(every: Boolean) {
        val held = sound ?: return
        // This flag is shared with change, so only one preference or sound write runs at a time. A
        // second call is dropped, not queued.
        if (saving) return
        saving = true
        try {
            sound = api.setDeviceSound(every, held.revision)
            failure = null
        } catch (error: ChiefError) {
            failure = error.message
            // A failed reread keeps the old sound and the message from the rejected change.
            try { sound = api.deviceSound() } catch (_: ChiefError) { }
        } finally {
            saving = false
        }
        checkInvariant()
    }

    /** Asks the backend to send a test notification. */
    suspend fun sendTest() {
        // The old result is cleared before the call, so it does not show while the send is
        // pending.
        testResult = null
        testResult = try {
            api.sendTest()
            "Test queued. Open it to confirm delivery."
        } catch (error: ChiefError) {
            "Chief couldn't send it. ${error.message}"
        }
        checkInvariant()
    }

    /** The last change asked for, so a failed one can be tried again. */
    private var lastChange: Map<String, JsonElement>? = null

    suspend fun change(value: Map<String, JsonElement>) {
        // A change made before the first read is dropped.
        val held = preferences ?: return
        if (saving) return
        lastChange = value
        saving = true
        try {
            preferences = api.change(value, held.revision)
            failure = null
            lastChange = null
        } catch (error: ChiefError) {
            failure = error.message
            // Reread errors are swallowed, so failure still reports the rejected change.
            reread()
        } finally {
            saving = false
        }
        checkInvariant()
    }

    /** Tries the change that failed again, at the revision now held; with none, reads again. */
    suspend fun retrySave() {
        lastChange?.let { change(it) } ?: refresh()
    }

    /** Registers this phone for push again, then reads what the server now says. */
    suspend fun reconnect(context: Context) {
        // Reconcile before refreshing so the choices reflect the reconnected push state; if
        // reconciling throws, the refresh is skipped.
        ChiefPush.reconcileNow(context)
        refresh()
    }

    suspend fun reread() {
        try { preferences = api.preferences() } catch (_: ChiefError) { }
    }

    fun checkInvariant() {
        val held = failure
        invariant(held == null || held.isNotEmpty()) { "a failure says what happened" }
        // With no preferences held, the revision counts as 0 and passes.
        invariant((preferences?.revision ?: 0) >= 0) { "choices held were read at a revision" }
    }
}
