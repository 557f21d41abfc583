package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import android.app.KeyguardManager
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.madeSpace
import stubs.spacesState

/** The device's screen lock, as a person sets it and unlocks with it; Robolectric's device has none. */
internal object ScreenLock {
    /** The person has set a screen lock (or taken it off): the device is secure. */
    fun set(on: Boolean = true) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

    /** The person unlocks at the prompt the app asked the device for. */
    fun unlock(rule: AndroidComposeTestRule<*, *>) {
        rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
    }
}

/** Raising an agent's level in a space asks for the device's unlock first: refused without a screen lock, given once
 *  the person unlocks. */
@RunWith(RobolectricTestRunner::class)
class UnlockTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    /** Ada, on her laptop, picks a folder for her Chief in Trip and saves; what happens next is the device's. */
    private fun raiseToFolders(): String {
        val id = madeSpace(server, at.ada, "Trip")
        at.ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop",
            "sandbox":{"available":true},"folders":[{"path":"/home/ada/trip","name":"trip"}]}""") as JsonObject
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Your agents here")
        at.tapTop("Your Chief")
        tap(rule, "Folders or Full computer ›")
        waitFor(rule, "Folders on Ada's laptop")
        tap(rule, "/home/ada/trip")
        tap(rule, "Save")
        return id
    }

    /** Without a screen lock the raise is refused with the reason, and the stand-in keeps the level as it was. */
    @Test fun refusesARaiseWithoutAScreenLock() {
        val id = raiseToFolders()
        waitFor(rule, "Set a device screen lock to give this level. The level was not changed.")
        assertEquals(null, spacesState(server).levels["$id:${at.ada.id}:chief"])
    }

    /** With a screen lock, the raise waits for the unlock, and once Ada unlocks, the level reaches the stand-in. */
    @Test fun raisesOnceUnlocked() {
        ScreenLock.set()
        val id = raiseToFolders()
        ScreenLock.unlock(rule)
        waitFor(rule, "Chief works in 1 folder on Ada's laptop now.")
        assertEquals("folders", spacesState(server).levels["$id:${at.ada.id}:chief"])
    }

    /** Her Chief, taken out of Trip, added back from its page at Folders: what that gives shows first and nothing is
     *  sent; once she allows it and unlocks, the level reaches the stand-in. */
    @Test fun asksBeforeAddingMyChiefAtFolders() {
        ScreenLock.set()
        val id = madeSpace(server, at.ada, "Trip")
        spacesState(server).levels["$id:${at.ada.id}:chief"] = "off"
        at.ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop",
            "sandbox":{"available":true},"folders":[{"path":"/home/ada/trip","name":"trip"}]}""") as JsonObject
        ChiefAtHand.signIn(rule)
        open(rule, "chief://agents/chief")
        tap(rule, "Add to a space \u203a")
        tap(rule, "Trip")
        tap(rule, "Folders")
        ChiefAtHand.type(rule, "Folders", "/home/ada/trip")
        tap(rule, "Change level")
        at.tapTop("I understand \u2014 let it ask me each time")
        assertEquals("off", spacesState(server).levels["$id:${at.ada.id}:chief"])
        ScreenLock.unlock(rule)
        rule.waitUntil(10_000) { spacesState(server).levels["$id:${at.ada.id}:chief"] == "folders" }
    }
}
