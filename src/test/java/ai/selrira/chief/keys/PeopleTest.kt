package ai.selrira.chief.keys

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import ai.selrira.chief.spaces.ScreenLock
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import stubs.Party
import stubs.joinToken
import stubs.madeSpace
import stubs.signedIn
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The People place, from Manage: who can ask my Chief, and changing a person's access. */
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

    /** Bo shares a space with Ada, his Chief off there; she sees him, opens him, marks him space only and asks him to match. */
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

    /** A person's page: Ada switches her Chief off in Garden, back to Here, then to Memory, and lets his requests use her calendar. */
    @Test fun setsHerChiefsLevelInASpaceAndACap() {
        ScreenLock.set()
        val bo = server.account("bo@example.com")
        val garden = madeSpace(server, bo, "Garden")
        server.tools["chief_join_accept"]!!(ToolCall(server, ada, "", JsonObject(mapOf("token" to JsonPrimitive(joinToken(server, ada, garden)))), null))
        val first = bo.name.substringBefore(' ')
        openPeople()
        // Ada's Google account, connected through its sign-in page, is what a cap can give (the page reads it on her change).
        signedIn((call("chief_key_add", "service" to "google") as JsonObject)["openUrl"]!!.jsonPrimitive.content)
        tap(rule, bo.name)
        waitFor(rule, "Your Chief answers $first using only what's been said and shared in Garden.")
        tap(rule, "Off")
        waitFor(rule, "Your Chief doesn't answer $first in Garden.")
        tap(rule, "Here")
        waitFor(rule, "Your Chief answers $first using only what's been said and shared in Garden.")
        // Memory waits until Ada unlocks her phone for it.
        tap(rule, "Memory")
        ScreenLock.unlock(rule)
        waitFor(rule, "Your Chief answers $first in Garden and can also use what you share with it")
        tap(rule, "calendar")
        rule.waitUntil(10_000) { capOn("calendar") }
        assertTrue(!capOn("mail"))
    }

    /** Bo asks to let his Chief ask Ada's: People lists it as waiting for her; she reviews it and allows it, access she gave. */
    @Test fun showsAccessAskedOfHer() {
        server.others["asks-to-ask"]!!(Party(server, ada, "bo@example.com", emptyList()))
        openPeople()
        waitFor(rule, "Bo (bo@example.com)")
        tap(rule, "Review request")
        tap(rule, "Allow")
        rule.waitUntil(10_000) { ada.list("grants").isNotEmpty() }
        assertEquals(JsonPrimitive("allowed"), ada.list("grants").single()["state"])
    }

    /** A person's page: Bo and Ada share two spaces, her Chief off in one; one choice sets her Chief to Memory in both, once she unlocks her phone for it. */
    @Test fun setsTheSameLevelInEverySpaceTheyShare() {
        ScreenLock.set()
        val bo = server.account("bo@example.com")
        for (name in listOf("Garden", "Kitchen")) {
            val space = madeSpace(server, bo, name)
            server.tools["chief_join_accept"]!!(ToolCall(server, ada, "", JsonObject(mapOf("token" to JsonPrimitive(joinToken(server, ada, space)))), null))
            // Her Chief answers nobody in Kitchen yet: the same level everywhere switches it on there too.
            if (name == "Kitchen") server.tools["chief_access_space_set"]!!(ToolCall(server, ada, "", JsonObject(mapOf("spaceId" to JsonPrimitive(space), "on" to JsonPrimitive(false))), null))
        }
        val first = bo.name.substringBefore(' ')
        openPeople()
        tap(rule, bo.name)
        waitFor(rule, "Same in every space you share")
        // The chip comes after each space's own Off · Here · Memory.
        rule.onAllNodes(hasText("Memory") and hasClickAction()).onLast().performScrollTo().performClick()
        ScreenLock.unlock(rule)
        waitFor(rule, "Your Chief answers $first in Garden and can also use what you share with it")
        waitFor(rule, "Your Chief answers $first in Kitchen and can also use what you share with it")
    }

    /** Ada lets Bo read a folder on her computer: a built-in cap, made once she confirms, whose link shows once. */
    @Test fun letsSomeoneReadAFolderOnHerComputer() {
        // Her computer, as it shows once Chief's program there signed in.
        ada.list("computers") += JsonObject(mapOf("deviceId" to JsonPrimitive("dev-studio"), "name" to JsonPrimitive("studio")))
        openPeople()
        tap(rule, "Access you gave")
        tap(rule, "A folder of your choosing")
        waitFor(rule, "studio")
        type(rule, "Folders, each an absolute path, one a line", "Notes")
        type(rule, "Who it is for, by email, one a line", "bo@example.com")
        tap(rule, "Turn on")
        waitFor(rule, "\"Notes\" isn't an absolute path.")
        type(rule, "Folders, each an absolute path, one a line", "/Users/ada/Notes")
        tap(rule, "Turn on")
        tap(rule, "Let them read these folders")
        waitFor(rule, "Folder access on studio is on.")
        val made = ada.list("builtinCaps").single()
        assertEquals("[\"/Users/ada/Notes\"]", made["folders"].toString())
        assertEquals("[\"bo@example.com\"]", made["people"].toString())
    }

    /** Opened for a space, what Ada gave shows its built-in caps below the space's grant, off the screen; the folder
     *  one still opens its form with her computer. */
    @Test fun opensABuiltInCapBelowASpacesGrant() {
        ada.list("computers") += JsonObject(mapOf("deviceId" to JsonPrimitive("dev-studio"), "name" to JsonPrimitive("studio")))
        val id = madeSpace(server, ada, "Trip")
        ChiefAtHand.signIn(rule)
        open(rule, "chief://people?space=$id")
        waitFor(rule, "Let someone use your Chief in Trip")
        tap(rule, "A folder of your choosing")
        waitFor(rule, "studio")
    }

    private fun call(tool: String, vararg args: Pair<String, String>) =
        server.tools[tool]!!(ToolCall(server, ada, "", JsonObject(args.associate { it.first to JsonPrimitive(it.second) }), null))

    /** Whether Ada's access view has Bo's requests using [reach]. */
    private fun capOn(reach: String) = (call("chief_access_view") as JsonObject)["people"]!!.jsonArray.single().jsonObject["treatment"]!!
        .jsonObject["caps"]!!.jsonArray.single { it.jsonObject["reach"]!!.jsonPrimitive.content == reach }.jsonObject["on"]!!.jsonPrimitive.content == "true"

    /** A rule Ada told her Chief is listed with her words; she pauses it, then deletes it. */
    @Test fun pausesAndDeletesARule() {
        server.others["keeps-rule"]!!(Party(server, ada, "Chief", listOf("tell me whenever my calendar is read", "Tell Ada when her calendar is read")))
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

    /** Ada opens what her Chief may share (on the web), then revokes the access she gave Bo. */
    @Test fun opensWhatHerChiefMayShareAndRevokesAccess() {
        val bo = server.account("bo@example.com")
        server.others["is-allowed"]!!(Party(server, ada, bo.email, emptyList()))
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
