package ai.selrira.chief.caps

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import ai.selrira.chief.Shots
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.madeCap
import stubs.Party

/** The Caps place: what Ada makes, opens, changes and gives back. */
@RunWith(RobolectricTestRunner::class)
class CapsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada = server.account(ChiefAtHand.EMAIL)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun cap(title: String) = ada.list("caps").first { (it["title"] as JsonPrimitive).content == title }
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content

    /** Signs Ada in and opens Caps from Manage. */
    private fun openCaps() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        // Manage's rows come with its overview; a tab tapped while the shell still settles is tapped again.
        for (attempt in 1..3) {
            tap(rule, "Manage")
            if (runCatching { waitFor(rule, "Sharing", 8_000) }.isSuccess) break
        }
        tap(rule, "Sharing")
        waitFor(rule, "What others may ask Chief for")
    }

    /** Opens the menu [row] (by a tap, unless [open] says otherwise) and picks [item] in it (a window over the activity), on the main thread, without waiting for the menu to settle. */
    private fun pick(row: String, item: String, open: () -> Unit = {
        val m = hasContentDescription(row, substring = true) and hasClickAction() and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(m)[0].performScrollTo().performClick()
    }) {
        open()
        fun find(v: View): SemanticsNode? = (v as? ViewRootForTest)?.semanticsOwner?.rootSemanticsNode?.let { root ->
            fun walk(n: SemanticsNode): SemanticsNode? = n.takeIf { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == item } == true
                && SemanticsActions.OnClick in it.config } ?: n.children.firstNotNullOfOrNull(::walk)
            walk(root)
        } ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            val picked = FutureTask { Shots.rootViews().drop(1).firstNotNullOfOrNull(::find)?.config?.get(SemanticsActions.OnClick)?.action?.invoke() != null }
            Handler(Looper.getMainLooper()).postAtFrontOfQueue(picked)
            if (picked.get(5, TimeUnit.SECONDS)) return rule.waitForIdle()
            Thread.sleep(50)
        }
        throw AssertionError("the menu $row shows no \"$item\"")
    }

    /** Taps [text] once the cap is no longer busy (its buttons are off while an action or a reload runs). */
    private fun tapWhenFree(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap(rule, text)
    }

    /** Opens the cap [title] from the list. */
    private fun open(title: String) {
        waitFor(rule, title)
        tap(rule, title)
        waitFor(rule, "← Back")
    }

    /** An empty list; Chief writes a cap from Ada's words; it opens made, and she favorites it. */
    @Test fun makesACapWithChiefAndOpensIt() {
        openCaps()
        waitFor(rule, "No caps yet")
        tap(rule, "Add a cap")
        type(rule, "What should it let someone do?", "Let people book 30 minutes with me next week")
        tap(rule, "↵ Chief writes it")
        waitFor(rule, "Create the cap")
        tap(rule, "Create the cap")
        waitFor(rule, "Chief made it.")
        assertEquals("live", cap("Let people book 30 minutes with me next week").text("state"))
        waitFor(rule, "Nobody has used it yet.")
        tap(rule, "Add to favorites")
        waitFor(rule, "Remove from favorites")
        assertEquals("true", cap("Let people book 30 minutes with me next week").text("favorite"))
        tap(rule, "← Back")
        waitFor(rule, "What others may ask Chief for")
        assertTrue(shows("MADE BY YOU") && shows("Let people book 30 minutes with me next week"))
    }

    /** Ada keeps a cap Grace gave her and forgets it again; taking back one of her own waits out the undo hold, and Undo stops it. */
    @Test fun keepsAGivenCapAndTakesBackHerOwn() {
        madeCap(ada, "Weekly report")
        openCaps()
        tap(rule, "Add a cap")
        tap(rule, "Keep a cap someone gave you")
        type(rule, "The cap's link", "https://grace.test/c/calendar")
        type(rule, "What it is, in your words", "Grace's calendar")
        tap(rule, "Keep it")
        waitFor(rule, "Kept Grace's calendar")
        assertEquals("https://grace.test/c/calendar", ada.list("heldCaps").single().text("url"))
        open("Grace's calendar")
        tap(rule, "Done")
        waitFor(rule, "Stop keeping “Grace's calendar”?")
        tap(rule, "Stop keeping")
        rule.waitUntil(10_000) { ada.list("heldCaps").isEmpty() }
        waitFor(rule, "What others may ask Chief for")
        open("Weekly report")
        tap(rule, "Take back")
        waitFor(rule, "Revoking Weekly report")
        tap(rule, "Undo")
        ChiefAtHand.wait(rule, 500)
        assertEquals("live", cap("Weekly report").text("state"))
        tap(rule, "Take back")
        waitFor(rule, "Revoking Weekly report")
        // The eight seconds to undo in pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        rule.waitUntil(10_000) { cap("Weekly report").text("state") == "revoked" }
    }

    /** Ada makes a share link; Grace comes by it and waits; Ada lets her in, sees her out, then stops the link. */
    @Test fun sharesACapAndLetsAGuestIn() {
        madeCap(ada, "Book a call")
        openCaps()
        open("Book a call")
        tap(rule, "Make a share link")
        waitFor(rule, "Its share link is live.")
        waitFor(rule, "Copy the link")
        server.others["opens-share"]!!(Party(server, ada, "grace@example.com", listOf("Book a call")))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Stop") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap(rule, "← Back")
        open("Book a call")
        waitFor(rule, "Grace")
        tap(rule, "Open theirs")
        waitFor(rule, "Grace is in.")
        assertEquals("open", ada.list("capGuests").single().text("status"))
        tapWhenFree("Close")
        waitFor(rule, "Grace is out.")
        assertTrue(ada.list("capGuests").isEmpty())
        tapWhenFree("Stop")
        waitFor(rule, "The link is stopped.")
        assertEquals("stopped", cap("Book a call").text("share"))
    }

    /** Ada says how the cap should change; Chief writes it; she reviews and applies it. */
    @Test fun improvesACapAndAppliesTheChange() {
        madeCap(ada, "Book a call")
        openCaps()
        open("Book a call")
        type(rule, "What it should do differently", "Only on weekdays")
        tap(rule, "Improve")
        waitFor(rule, "Apply this version")
        tap(rule, "Apply this version")
        rule.waitUntil(10_000) { cap("Book a call").text("summary") == "Only on weekdays" }
        assertEquals("applied", ada.list("capVersions").single().text("status"))
    }

    /** Ada limits how often the cap runs, lets it never end and never run out; the page reads back what she set. */
    @Test fun changesACapsSettings() {
        madeCap(ada, "Book a call")
        openCaps()
        open("Book a call")
        pick("Runs an hour:", "At most 5")
        waitFor(rule, "It runs at most 5 times an hour.")
        waitFor(rule, "Runs an hour: At most 5")
        pick("Ends:", "Never")
        waitFor(rule, "It never expires now.")
        assertEquals(kotlinx.serialization.json.JsonNull, cap("Book a call")["expiresAt"])
        pick("Turns:", "50 in all")
        waitFor(rule, "Turns: 50 of 50 left")
        pick("Turns:", "Never run out")
        waitFor(rule, "Turns: Unlimited")
    }

    /** What cap writers remember: Ada corrects a fact, then has it forgotten. */
    @Test fun correctsAndForgetsWhatCapWritersRemember() {
        stubs.writerRemembers(ada, "Time zone", "Europe/Paris")
        openCaps()
        tap(rule, "Add a cap")
        tap(rule, "What cap writers remember")
        waitFor(rule, "Europe/Paris")
        tap(rule, "Correct")
        type(rule, "Time zone", "Europe/Berlin")
        tap(rule, "Change")
        rule.waitUntil(10_000) { ada.list("notes").any { it.text("value") == "Europe/Berlin" && it["withdrawn"] == null } }
        tap(rule, "Back to Make a cap")
        tap(rule, "What cap writers remember")
        waitFor(rule, "Europe/Berlin")
        tap(rule, "Forget")
        waitFor(rule, "Forgotten.")
        assertTrue(ada.list("notes").all { it["withdrawn"] != null })
    }

    /** Chief writes the cap "Send me files" from Ada's words, and she closes it unmade. */
    private fun leaveACapWaiting() {
        openCaps()
        tap(rule, "Add a cap")
        type(rule, "What should it let someone do?", "Send me files")
        tap(rule, "↵ Chief writes it")
        waitFor(rule, "Create the cap")
        tap(rule, "Close")
    }

    /** A cap Chief drafted but Ada left waits in the list; she goes back to it and creates it. */
    @Test fun goesBackToACapLeftWaiting() {
        leaveACapWaiting()
        waitFor(rule, "Send me files")
        tap(rule, "Send me files")
        waitFor(rule, "Create the cap")
        tap(rule, "Create the cap")
        waitFor(rule, "Chief made it.")
        assertEquals("live", cap("Send me files").text("state"))
    }

    /** A cap Chief drafted and Ada left waiting is discarded from the list. */
    @Test fun discardsACapLeftWaiting() {
        leaveACapWaiting()
        waitFor(rule, "Send me files")
        // A long press opens the row's menu.
        pick("Send me files", "Discard") { ChiefAtHand.hold(rule, "Send me files") }
        rule.waitUntil(10_000) { ada.list("capRuns").single().text("status") == "dismissed" }
    }

    /** A cap Ada leaves waiting while her caps are still read (a slow network) shows in the list once they are. */
    @Test fun showsACapLeftWaitingWhileTheListReads() {
        val read = CountDownLatch(1)
        val held = server.tools.getValue("chief_held_cap_list")
        server.tools["chief_held_cap_list"] = { call -> read.await(30, TimeUnit.SECONDS); held(call) }
        leaveACapWaiting()
        read.countDown()
        waitFor(rule, "Send me files")
    }

    /** A change Ada discards leaves the cap as it was. */
    @Test fun discardsAChange() {
        madeCap(ada, "Book a call", "Book 30 minutes")
        openCaps()
        open("Book a call")
        type(rule, "What it should do differently", "Only on weekdays")
        tap(rule, "Improve")
        waitFor(rule, "Apply this version")
        tap(rule, "Discard")
        waitFor(rule, "Discarded. The cap stays as it is.")
        assertEquals("discarded", ada.list("capVersions").single().text("status"))
        assertEquals("Book 30 minutes", cap("Book a call").text("summary"))
    }

    /** Ada writes a program herself; checking it keeps it as a draft version of her program, which she dry-runs, checks
     *  against its cases, runs for real once she confirms, and switches off. */
    @Test fun checksAndSavesAProgramSheWrote() {
        openCaps()
        tap(rule, "Add a cap")
        tap(rule, "Write the program yourself")
        tap(rule, "Check and save draft")
        waitFor(rule, "send_hi_email · v1 · draft")
        assertEquals("send_hi_email", ada.list("proxies").single().text("name"))
        tapWhenFree("Dry run")
        waitFor(rule, "Dry run (nothing was sent)")
        waitFor(rule, "It made no calls.")
        tapWhenFree("Run the cases")
        waitFor(rule, "Coverage: example: passed")
        tapWhenFree("Test for real")
        tap(rule, "Run it for real")
        waitFor(rule, "Real run: HTTP 200")
        tapWhenFree("Turn off")
        rule.waitUntil(10_000) { ada.list("proxies").single().text("status") == "disabled" }
    }

    /** A program whose manifest names nothing is refused by the server, and the builder says why. */
    @Test fun saysWhyAProgramDraftIsRefused() {
        openCaps()
        tap(rule, "Add a cap")
        tap(rule, "Write the program yourself")
        type(rule, "Manifest", "{}")
        tap(rule, "Check and save draft")
        waitFor(rule, "The manifest needs a name.")
    }

    /** The cap writer asks how long a meeting is, and remembers that and the time zone from Ada's words. */
    @Test fun writerAsksAndRemembersWhatSheSaid() {
        openCaps()
        tap(rule, "Add a cap")
        type(rule, "What should it let someone do?", "Let people book time with me, Europe/Paris time")
        tap(rule, "↵ Chief writes it")
        waitFor(rule, "How long should each meeting be?")
        type(rule, "Your answer", "45 minutes")
        tap(rule, "Answer")
        waitFor(rule, "Create the cap")
        tap(rule, "Create the cap")
        waitFor(rule, "Chief made it.")
        assertEquals(setOf("Europe/Paris", "45 minutes"), ada.list("notes").map { it.text("value") }.toSet())
    }

    /** A guest's suggestion for a cap: Ada uses one (Chief writes the change from its words) and leaves the other out. */
    @Test fun usesOneSuggestionAndLeavesOneOut() {
        madeCap(ada, "Book a call")
        for (words in listOf("Allow Saturdays", "Say the price")) server.others["suggests"]!!(Party(server, ada, "grace@example.com", listOf("Book a call", words)))
        openCaps()
        open("Book a call")
        waitFor(rule, "Grace suggested")
        tapWhenFree("Leave them out")
        rule.waitUntil(10_000) { ada.list("capSuggestions").count { it.text("settled") == "dismissed" } == 1 }
        tapWhenFree("Use these")
        waitFor(rule, "Apply this version")
        // The suggestion stays open (she may still leave it out) until its change is applied.
        val used = { ada.list("capSuggestions").single { it.text("settled") != "dismissed" } }
        assertEquals(null, used().text("settled"))
        tapWhenFree("Apply this version")
        rule.waitUntil(10_000) { used().text("settled") == "used" }
        // The change is written from the suggestion's words.
        assertEquals(used().text("words"), ada.list("capVersions").single().text("changes"))
    }

    /** Ada starts from an example in her empty list, answers its questions, and creates the cap it drafts. */
    @Test fun startsFromAnExample() {
        openCaps()
        tap(rule, "Use")
        waitFor(rule, "How long is each meeting?")
        type(rule, "Or type your answer", "30 minutes")
        tap(rule, "Answer")
        waitFor(rule, "Which days may people book?")
        type(rule, "Or type your answer", "Weekdays")
        tap(rule, "Answer")
        tap(rule, "Create it")
        waitFor(rule, "Made. It's in your caps, ready to hand over.")
        assertEquals("How long is each meeting? 30 minutes; Which days may people book? Weekdays", cap("Book time with me").text("summary"))
    }

    /** An example that reads her calendar asks which of her two Google connections to use, then its question. */
    @Test fun startsFromAnExampleThatAsksForAKey() {
        for (name in listOf("Work", "Home")) ada.list("connections") += JsonObject(mapOf("id" to JsonPrimitive("key_${name.lowercase()}"),
            "handle" to JsonPrimitive(name.lowercase()), "name" to JsonPrimitive(name), "adapter" to JsonPrimitive("google"), "service" to JsonPrimitive("google")))
        openCaps()
        tap(rule, "Tell people when I'm free")
        tap(rule, "Home · Google")
        waitFor(rule, "Using Home for calendar.")
        type(rule, "Or type your answer", "Two weeks")
        tap(rule, "Answer")
        tap(rule, "Create it")
        waitFor(rule, "Made. It's in your caps, ready to hand over.")
        assertEquals("How far ahead may it look? Two weeks", cap("Tell people when I'm free").text("summary"))
        assertEquals("key_home", ada.list("templateTalks").single().text("keyId"))
    }

    /** Ada asks her cap what a guest might, marks the answer fine, then fills in its form as a guest would. */
    @Test fun checksAndTriesACap() {
        madeCap(ada, "Book a call", "Book 30 minutes with Ada")
        openCaps()
        open("Book a call")
        type(rule, "Your questions, one a line, up to 5", "Can I book on Sunday?")
        rule.onAllNodes(hasText("Ask it") and hasClickAction()).onLast().performScrollTo().performClick()
        waitFor(rule, "Book a call would answer “Can I book on Sunday?” by what it was made for: Book 30 minutes with Ada")
        tapWhenFree("This is fine")
        waitFor(rule, "You said this is fine.")
        assertEquals("[]", (cap("Book a call")["check"] as JsonObject)["open"].toString())
        tap(rule, "Use it")
        tap(rule, "Ask a question")
        type(rule, "Question", "Is Friday free?")
        tap(rule, "Look it up")
        waitFor(rule, "It worked. This is what an agent would get:")
        waitFor(rule, "Book a call would answer “Is Friday free?” by what it was made for: Book 30 minutes with Ada")
    }

    /** Publishes the open cap "Book a call" under Ada's org (naming the org's address the first time). */
    private fun publish(publicName: String?) {
        tapWhenFree("Publish publicly")
        publicName?.let { type(rule, "Its public name", it) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Publish publicly") and hasClickAction() and isEnabled()).fetchSemanticsNodes().size > 1 }
        rule.onAllNodes(hasText("Publish publicly") and hasClickAction()).onLast().performScrollTo().performClick()
    }
    private fun org(role: String) { ada.list("orgs") += JsonObject(mapOf("id" to JsonPrimitive("org_studio"), "name" to JsonPrimitive("Ada's studio"),
        "kind" to JsonPrimitive("work"), "role" to JsonPrimitive(role))) }

    /** With a live share link, Ada opens the guest's page of her cap in her browser, signed in by a hand-off code. */
    @Test fun opensTheGuestsPage() {
        val id = madeCap(ada, "Book a call").text("capId")!!
        openCaps()
        open("Book a call")
        tap(rule, "Make a share link")
        waitFor(rule, "Its share link is live.")
        // Back once the link's action is done (the page's buttons are on again).
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Stop") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap(rule, "← Back")
        open("Book a call")
        tapWhenFree("Open the guest's page")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Open the guest's page") and hasClickAction()).fetchSemanticsNodes().size > 1 }
        rule.onAllNodes(hasText("Open the guest's page") and hasClickAction()).onLast().performScrollTo().performClick()
        val page = (1..100).firstNotNullOf { shadowOf(rule.activity).nextStartedActivity ?: null.also { ChiefAtHand.wait(rule, 50) } }
        assertTrue(page.dataString!!.startsWith("${server.origin}/handoff/browser?code=") && page.dataString!!.endsWith("&next=/caps/mine/$id/preview"))
    }

    /** Ada, admin of her studio's org, publishes a cap at a public address under its name: it is held a few
     *  seconds, Undo takes it back; published again, it stands once the hold is out. */
    @Test fun publishesACapUnderHerOrg() {
        org("admin")
        madeCap(ada, "Book a call")
        openCaps()
        open("Book a call")
        publish("ada-studio")
        held()
        tap(rule, "Undo")
        rule.waitUntil(10_000) { cap("Book a call")["public"] == null }
        publish(null)
        held()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitFor(rule, "Published. Its public address answers anyone now.")
        assertEquals("${server.origin}/@ada-studio/book-a-call", (cap("Book a call")["public"] as JsonObject).text("url"))
        // The list has it under Public.
        tap(rule, "← Back")
        waitFor(rule, "PUBLIC")
        assertTrue(shows("${server.origin.substringAfter("//")}/@ada-studio/book-a-call") || shows("@ada-studio/book-a-call"))
    }

    /** Waits for the held publish's line ("Published, starts in N seconds", with Undo). */
    private fun held() = rule.waitUntil(10_000) {
        rule.onAllNodes(hasContentDescription("Published, starts in", substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A member of the org (whose admins named its address) only proposes the cap; its admins publish it. */
    @Test fun proposesACapAsAMember() {
        org("member")
        ada.list("publicNames") += JsonObject(mapOf("orgId" to JsonPrimitive("org_studio"), "publicName" to JsonPrimitive("ada-studio")))
        madeCap(ada, "Book a call")
        openCaps()
        open("Book a call")
        publish(null)
        waitFor(rule, "Proposed. An admin of that org publishes it.")
        assertEquals("proposed", (cap("Book a call")["public"] as JsonObject).text("status"))
    }
}
