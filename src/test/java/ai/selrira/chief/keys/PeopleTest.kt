package ai.selrira.chief.keys

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ToolCall
import stubs.allowed
import stubs.joinToken
import stubs.madeSpace
import stubs.ruleSaid

/** AC1-AC3: the People place, from Manage: who can ask my Chief, and changing a person's access. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)

    private fun openPeople() {
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        // A new account's Manage home walks it through setting up; its third step opens People.
        waitFor(rule, "Open People ›")
        tap(rule, "Open People ›")
    }

    /** AC1, AC2: Bo shares a space with Ada, his Chief off there; she sees him, opens him, marks him space only and asks him to match. */
    @Test fun seesWhoSharesASpaceAndNarrowsThem() {
        val bo = server.account("bo@example.com")
        val garden = madeSpace(server, bo, "Garden")
        server.tools["chief_join_accept"]!!(ToolCall(server, ada, "", JsonObject(mapOf("token" to JsonPrimitive(joinToken(server, ada, garden)))), null))
        // Bo's Chief answers nobody in Garden.
        server.tools["chief_access_space_set"]!!(ToolCall(server, bo, "", JsonObject(mapOf("spaceId" to JsonPrimitive(garden), "on" to JsonPrimitive(false))), null))
        openPeople()
        waitFor(rule, "YOUR PEOPLE · 1")
        tap(rule, bo.name)
        waitFor(rule, "You share Garden")
        tap(rule, "Mark space only")
        waitFor(rule, "Take the space-only mark off")
        tap(rule, "Ask ${bo.name.substringBefore(' ')} to match")
        waitFor(rule, "to let your Chief ask theirs")
        assertEquals(1, bo.list("asks").size)
    }

    /** AC3: a rule Ada told her Chief is listed with her words; she pauses it, then deletes it. */
    @Test fun pausesAndDeletesARule() {
        ruleSaid(ada, "tell me whenever my calendar is read", "Tell Ada when her calendar is read")
        openPeople()
        waitFor(rule, "Your rules · 1")
        tap(rule, "Your rules · 1")
        waitFor(rule, "tell me whenever my calendar is read")
        tap(rule, "Pause")
        waitFor(rule, "Paused: Tell Ada when her calendar is read")
        waitFor(rule, "Resume")
        tap(rule, "Delete")
        waitFor(rule, "Deleted: Tell Ada when her calendar is read")
        assertEquals(0, ada.list("rules").size)
    }

    /** AC3: Ada opens what her Chief may share (on the web), then revokes the access she gave Bo. */
    @Test fun opensWhatHerChiefMayShareAndRevokesAccess() {
        val bo = server.account("bo@example.com")
        allowed(ada, bo)
        openPeople()
        tap(rule, "What your Chief may share")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.contains("/handoff/browser"))
        tap(rule, "Access you gave · 1")
        waitFor(rule, "${bo.name} (bo@example.com)")
        tap(rule, "Revoke access")
        waitFor(rule, "${bo.name} access is revoked.")
        waitFor(rule, "REVOKED")
        assertEquals(JsonPrimitive("revoked"), ada.list("grants").single()["state"])
    }
}
