package ai.selrira.chief.keys

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubs.chiefConversation
import stubs.postMessage
import stubs.settingsOf
import stubs.shellOf
import stubs.Party
import stubs.ToolCall
import stubs.joinToken
import stubs.madeSpace
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Settings' parts about the person, from Manage. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)

    private fun openSettings() {
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "What Chief can reach")
        tap(rule, "Settings")
    }

    /** The switch on the line that says [text]. */
    private fun switchBy(text: String) {
        val said = rule.onAllNodesWithText(text, useUnmergedTree = true)[0].performScrollTo().fetchSemanticsNode().boundsInRoot
        val switches = rule.onAllNodes(isToggleable())
        val near = switches.fetchSemanticsNodes().withIndex().minBy { Math.abs(it.value.boundsInRoot.center.y - said.center.y) }.index
        switches[near].performClick()
    }

    /** Ada renames herself, then signs out a laptop that signed in to her account. */
    @Test fun renamesHerselfAndSignsALaptopOut() {
        server.others["signs-in"]!!(Party(server, ada, "Ada's laptop", emptyList()))
        openSettings()
        waitFor(rule, "Your name, as Chief should say it")
        type(rule, "Your name, as Chief should say it", "Ada Lovelace")
        tap(rule, "Save")
        waitFor(rule, "Chief knows you as Ada Lovelace now.")
        waitFor(rule, "Ada's laptop")
        tap(rule, "Sign out Ada's laptop")
        waitFor(rule, "Ada's laptop is signed out.")
        // Only the phone she signed in on is left.
        assertEquals(listOf("phone"), ada.list("devices").map { (it["kind"] as JsonPrimitive).content })
    }

    /** Ada lets Chief learn from her mail, exports everything, then deletes her account and is signed out. */
    @Test fun learnsFromMailExportsAndDeletes() {
        openSettings()
        waitFor(rule, "Learn from my mail")
        switchBy("Learn from my mail")
        waitFor(rule, "Chief learns from your mail now.")
        tap(rule, "Export")
        waitFor(rule, "Your download is ready.")
        waitFor(rule, "Download export")
        tap(rule, "Delete account")
        type(rule, "Type ${ChiefAtHand.EMAIL} to confirm", ChiefAtHand.EMAIL)
        tap(rule, "Delete everything")
        waitFor(rule, "Welcome back")
        assertTrue(!server.accounts.containsKey(ChiefAtHand.EMAIL))
    }

    /** While Chief learns from her mail, Ada notes another address of Bo, whom she shares a space with (words that are not
     *  one are refused), then forgets it. */
    @Test fun notesAnotherAddressOfSomeoneFromHerMail() {
        val bo = server.account("bo@example.com")
        val garden = madeSpace(server, bo, "Garden")
        server.tools["chief_join_accept"]!!(ToolCall(server, ada, "", JsonObject(mapOf("token" to JsonPrimitive(joinToken(server, ada, garden)))), null))
        openSettings()
        waitFor(rule, "Learn from my mail")
        switchBy("Learn from my mail")
        waitFor(rule, "Writes to you from bo@example.com")
        tap(rule, "Another address of Bo")
        type(rule, "Their email", "bo at home")
        tap(rule, "Save")
        waitFor(rule, "That isn't an email address.")
        type(rule, "Their email", "bo@home.example")
        tap(rule, "Save")
        waitFor(rule, "Chief knows bo@home.example is Bo's now.")
        tap(rule, "Forget bo@home.example")
        waitFor(rule, "Chief forgot bo@home.example for Bo.")
        assertTrue(ada.list("collaboratorAddresses").isEmpty())
    }

    /** Ada makes an organization with Bo in it, sees him there, then deletes it. */
    @Test fun makesAnOrganizationAndDeletesIt() {
        openSettings()
        tap(rule, "${ChiefAtHand.EMAIL} · Personal. Organizations")
        waitFor(rule, "New organization")
        type(rule, "Name", "Northwind")
        type(rule, "Invite people", "bo@example.com")
        tap(rule, "Create organization")
        waitFor(rule, "Admin · ")
        tap(rule, "Northwind")
        waitFor(rule, "bo@example.com")
        assertTrue(server.account("bo@example.com").list("orgs").any { it["name"].toString() == "\"Northwind\"" })
        waitFor(rule, "Delete Northwind")
        tap(rule, "Delete")
        waitFor(rule, "New organization")
        assertTrue(ada.list("orgs").isEmpty())
    }

    /** Ada checks a message she said to Chief, then one Bo is said to have said there. */
    @Test fun checksWhoSaidAMessage() {
        val room = chiefConversation(ada)["id"]!!.toString().trim('"')
        val hers = postMessage(server, ada, room, "Water the roses")
        val his = postMessage(server, server.account("bo@example.com"), room, "Done")
        openSettings()
        type(rule, "The message's id", hers)
        tap(rule, "Check")
        waitFor(rule, "Verified: you said this, as you.")
        type(rule, "The message's id", his)
        tap(rule, "Check")
        waitFor(rule, "Not yours: someone else said this.")
    }

    /** Ada chooses a photo (handed in as the photo picker would), saves its crop, then removes it. The photo is read
     *  by the device's own image decoder (Robolectric's native graphics), as a phone reads it. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun setsAndRemovesHerPhoto() {
        openSettings()
        tap(rule, "Your photo. Change photo")
        tap(rule, "Choose photo")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val picker = shadowOf(rule.activity).nextStartedActivity
        val photo = File(rule.activity.cacheDir, "roses.jpg").apply { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", this) }
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        waitFor(rule, "Move and scale")
        tap(rule, "Save")
        rule.waitUntil(10_000) { shellOf(ada).picture != null }
        tap(rule, "Your photo. Change photo")
        tap(rule, "Remove photo")
        tap(rule, "Remove")
        rule.waitUntil(10_000) { shellOf(ada).picture == null }
        assertEquals(null, shellOf(ada).pictureOwner)
    }

    /** Ada stops people adding her to spaces straight away, and lets colleagues of her domain find her. */
    @Test fun choosesWhoMayFindAndAddHer() {
        openSettings()
        waitFor(rule, "On: someone you know on Chief can put you in a space")
        switchBy("People you know may add you to spaces")
        waitFor(rule, "Off: their invitations wait for you to join.")
        rule.waitUntil(10_000) { settingsOf(ada)["peopleMayAddToSpaces"] == kotlinx.serialization.json.JsonPrimitive(false) }
        // The switches are off while the first change is on its way.
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size }
        switchBy("Colleagues at example.com can find you")
        waitFor(rule, "Colleagues at example.com can find you now.")
    }
}
