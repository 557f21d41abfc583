package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Party
import stubs.addAgent
import stubs.computerSignsIn
import stubs.madeCap
import stubs.joinToken
import stubs.madeSpace
import stubs.sharedProject
import stubs.spacesState

/** A space's settings beyond its name: its share link, caps, your memory and agents in it, its security, its
 *  discussions, the projects shared into it and those it is for. */
@RunWith(RobolectricTestRunner::class)
class SpaceSettingsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    /** Starts and stops the share link; puts Ada's memory in the space. */
    @Test fun sharesByLinkAndPutsMyMemoryHere() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        waitFor(rule, "No live link")
        tap(rule, "Share link")
        at.tapTop("Start sharing")
        waitFor(rule, "Copy the link")
        val token = at.space("Trip").link!!
        assertEquals("${server.origin}/join/$token", at.act(at.ada, "chief_space_share_show", "spaceId" to at.space("Trip").id)
            .let { (it as kotlinx.serialization.json.JsonObject)["link"]!!.text("url") })
        at.tapTop("Stop the link")
        waitFor(rule, "The link is stopped.")
        assertEquals(null, at.space("Trip").link)
        ChiefAtHand.back(rule)
        tap(rule, "Your memory here")
        at.tapTop("Put my memory here")
        waitFor(rule, "Your memory is in the space again.")
        waitFor(rule, "Shared here")
        assertTrue(at.ada.id in at.space("Trip").memory)
    }

    /** Someone not on Chief comes through the share link that asks first: they wait until Ada lets them in as a guest. */
    @Test fun letsAGuestInThroughTheLink() {
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.ada, "chief_space_share", "spaceId" to id, "askFirst" to true)
        server.others.getValue("arrives")(Party(server, at.ada, "Sam", listOf("Trip")))
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Share link")
        waitFor(rule, "Sam")
        at.tapTop("Let in")
        rule.waitUntil(10_000) { at.space("Trip").guests.single().status == "open" }
    }

    /** The share sheet reads again what each change leaves: Sam, who comes in while it is open, shows; not let in,
     *  he stays out of it, and the stopped link offers to start sharing again. */
    @Test fun theShareSheetShowsWhatEachChangeLeaves() {
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.ada, "chief_space_share", "spaceId" to id, "askFirst" to true)
        val reads = AtomicInteger()
        val read = server.tools.getValue("chief_space_share_show")
        server.tools["chief_space_share_show"] = { call -> read(call).also { reads.incrementAndGet() } }
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Share link")
        // Sam comes in through the link while the sheet is open: the space's change brings him onto it.
        server.others.getValue("arrives")(Party(server, at.ada, "Sam", listOf("Trip")))
        waitFor(rule, "Sam")
        val before = reads.get()
        at.tapTop("Not now")
        rule.waitUntil(10_000) { reads.get() > before && !at.shows("waiting for you to let them in") }
        at.tapTop("Stop the link")
        waitFor(rule, "Start sharing")
    }

    /** Grace asks Ada, in the space, for one of Ada's caps; Ada reviews the request from the settings and allows it. */
    @Test fun allowsARequestForMyCap() {
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.grace, "chief_join_accept", "token" to joinToken(server, at.grace, id))
        madeCap(at.ada, "Weather")
        server.others.getValue("requests")(Party(server, at.ada, at.grace.email, listOf("Trip", "Weather")))
        at.openSpaces()
        at.openSettings("Trip")
        waitFor(rule, "Grace asks for it")
        tap(rule, "Review")
        at.tapTop("Allow")
        rule.waitUntil(10_000) { ShadowSystemClock.advanceBy(Duration.ofSeconds(9)); at.space("Trip").requests.single().also { it.settle() }.status == "allowed" }
    }

    /** An agent of Ada's asks to recall from her memory in the space: the ask waits in Waiting, which opens it. */
    @Test fun findsAMemoryAskInWaiting() {
        madeSpace(server, at.ada, "Trip")
        server.others.getValue("recalls")(Party(server, at.ada, "Scout", listOf("Trip")))
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Waiting")
        tap(rule, "Scout asks to recall from your memory in Trip")
        waitFor(rule, "ALLOW")
    }

    /** A memory ask declined from Waiting leaves the Waiting tab's count at once, without Waiting read again. */
    @Test fun aMemoryAskDeclinedFromWaitingLeavesTheCount() {
        madeSpace(server, at.ada, "Trip")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        server.others.getValue("recalls")(Party(server, at.ada, "Scout", listOf("Trip")))
        waitFor(rule, "Waiting, 1 waiting")
        tap(rule, "Waiting")
        tap(rule, "Scout asks to recall from your memory in Trip")
        // What the app reads as Waiting opens has come before the answer.
        ChiefAtHand.wait(rule, 1000)
        tap(rule, "DECLINE")
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Waiting")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A discussion started from the settings' Discussions sheet is made in the space and shows. */
    @Test fun startsADiscussion() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Discussions")
        at.tapTop("New discussion")
        type(rule, "Launch checklist", "Packing list")
        at.tapTop("Start discussion")
        rule.waitUntil(10_000) { at.space("Trip").discussions.any { it.title == "Packing list" } }
        waitFor(rule, "Packing list")
    }

    /** A preset chosen on the space's Security page is applied to the space. */
    @Test fun appliesASecurityPreset() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Security")
        waitFor(rule, "Use this: Team")
        tap(rule, "Use this: Team")
        waitFor(rule, "Done. It applies from now on.")
        assertEquals("team", at.space("Trip").preset)
        assertEquals(true, at.space("Trip").on["agents"])
    }

    /** A space's security written by Chief from Ada's words: kept in her catalog under a name, then applied. */
    @Test fun writesASecurityDraftKeepsAndAppliesIt() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Security")
        type(rule, "How this space should work, in your words", "Work like a Team")
        tap(rule, "Write a draft")
        waitFor(rule, "Not applied yet")
        type(rule, "A name for it", "Our team way")
        tap(rule, "Apply")
        waitFor(rule, "Our team way is in your catalog.")
        tap(rule, "Create")
        rule.waitUntil(10_000) { at.space("Trip").on["agents"] == true }
        assertEquals(listOf("Our team way"), at.ada.list("securityEntries").map { it.text("name") })
    }

    /** A security draft Chief wrote from Ada's words, dismissed: the draft screen closes back to the space's settings,
     *  not onto Every setting. */
    @Test fun dismissesASecurityDraft() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Security")
        type(rule, "How this space should work, in your words", "Work like a Team")
        tap(rule, "Write a draft")
        waitFor(rule, "Not applied yet")
        tap(rule, "Dismiss")
        waitFor(rule, "THIS SPACE")
        assertTrue(!at.shows("Not applied yet") && !at.shows("Every setting"))
    }

    /** Ada's Chief in the space, from "Your agents here": given her memory here, then her agents paused here and resumed. */
    @Test fun setsMyChiefsLevelAndPausesMyAgentsHere() {
        val id = madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Your agents here")
        at.tapTop("Your Chief")
        waitFor(rule, "With memory")
        tap(rule, "With memory")
        waitFor(rule, "Chief works with memory now.")
        assertEquals("memory", spacesState(server).levels["$id:${at.ada.id}:chief"])
        tap(rule, "Pause my agents here")
        waitFor(rule, "Paused by you · Resume")
        assertTrue(at.ada.id in at.space("Trip").paused)
        tap(rule, "Paused by you · Resume")
        waitFor(rule, "Pause my agents here")
        assertTrue(at.space("Trip").paused.isEmpty())
    }

    /** Your agents in a space: on her laptop (where Chief's program signed in), Ada lets her Chief work in one of its
     *  folders, then on the whole computer in a sandbox; each raise first asks her phone's screen lock, which she unlocks. */
    @Test fun givesMyChiefFoldersThenTheFullComputer() {
        val id = madeSpace(server, at.ada, "Trip")
        at.ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop",
            "sandbox":{"available":true},"folders":[{"path":"/home/ada/trip","name":"trip"}]}""") as JsonObject
        ScreenLock.set()
        fun confirmed() = ScreenLock.unlock(rule)
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Your agents here")
        at.tapTop("Your Chief")
        tap(rule, "Folders or Full computer ›")
        waitFor(rule, "Folders on Ada's laptop")
        tap(rule, "/home/ada/trip")
        tap(rule, "Save")
        confirmed()
        waitFor(rule, "Chief works in 1 folder on Ada's laptop now.")
        assertEquals("folders", spacesState(server).levels["$id:${at.ada.id}:chief"])
        tap(rule, "Folders or Full computer ›")
        tap(rule, "Full computer")
        tap(rule, "Save")
        confirmed()
        waitFor(rule, "Chief works on all of Ada's laptop, in a sandbox, now.")
        assertEquals("full_computer", spacesState(server).levels["$id:${at.ada.id}:chief"])
    }

    /** Her own agent in the space, from its page: she gives it Full computer, on the computer it works on (her laptop),
     *  once she unlocks her phone; its page names the level. */
    @Test fun givesMyAgentTheFullComputer() {
        val id = madeSpace(server, at.ada, "Trip")
        computerSignsIn(at.ada, "Ada's laptop", listOf("claude"))
        val agent = "$id:${at.ada.id}:" + addAgent(at.ada, "Morning digest", "Summarize my unread mail every morning.", managed = true).text("id")
        spacesState(server).levels[agent] = "here"
        ScreenLock.set()
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "1 agent.")
        tap(rule, "Morning digest")
        tap(rule, "Spaces & caps")
        tap(rule, "Trip")
        tap(rule, "Folders or Full computer ›")
        tap(rule, "Full computer")
        tap(rule, "Save")
        ScreenLock.unlock(rule)
        waitFor(rule, "Morning digest works on all of Ada's laptop, in a sandbox, now.")
        assertEquals("full_computer", spacesState(server).levels[agent])
        ChiefAtHand.back(rule)
        ChiefAtHand.back(rule)
        waitFor(rule, "Trip (Full computer)")
    }

    /** Her agent she gave Full computer in Trip is among Trip's people & agents, beside her Chief. */
    @Test fun listsMyAgentAmongThePeopleAndAgents() {
        val id = madeSpace(server, at.ada, "Trip")
        spacesState(server).levels["$id:${at.ada.id}:" + addAgent(at.ada, "Builder", "Build the app.").text("id")] = "full_computer"
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Spaces, Expand")
        tap(rule, "Trip")
        tap(rule, "People & agents in Trip")
        waitFor(rule, "You, 2 agents")
        waitFor(rule, "2 quiet · Your Chief, Builder")
    }

    /** A Hermes agent on Ada's server that joined her Chief is among her agents in a space: there she gives it Full
     *  computer (her phone's screen lock first), and at that level on its server it can be connected to her Chief. */
    @Test fun givesASystemAgentTheFullComputer() {
        madeSpace(server, at.ada, "Trip")
        at.ada.list("agentSystems") += Json.parseToJsonElement("""{"keyId":"k1","name":"Hermes on hermes.example.com","system":"hermes",
            "systemName":"Hermes","mode":"server","host":"hermes.example.com","state":"on","health":"ok",
            "agents":[{"name":"scout","agentId":"${UUID.randomUUID()}","joined":true,"level":"space"}]}""") as JsonObject
        ScreenLock.set()
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Your agents here")
        at.tapTop("scout")
        at.tapTop("Full computer \u203a")
        at.tapTop("Turn it on")
        ScreenLock.unlock(rule)
        val scout = { (at.ada.list("agentSystems").single()["agents"] as kotlinx.serialization.json.JsonArray).single() }
        rule.waitUntil(10_000) { scout().text("level") == "full" }
        assertEquals("/agents/systems/k1/agents/scout/chief", scout().text("connectPath"))
    }

    /** A project Grace shared into the space, browsed from the Discussions sheet: its code folder, read live on
     *  Grace's desktop, down to a subfolder; then one of its sources. */
    @Test fun browsesAProjectSharedIntoTheSpace() {
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.grace, "chief_join_accept", "token" to joinToken(server, at.grace, id))
        at.grace.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Grace's desktop"}""") as JsonObject
        sharedProject(server, id, at.grace, "Ferry times", "When the ferries leave.", mapOf("timetable.txt" to "Mon 09:00 Split"),
            "ferry-app", listOf("README.md", "src/Main.kt"))
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Discussions")
        at.tapTop("Shared projects")
        tap(rule, "Shared by Grace")
        waitFor(rule, "When the ferries leave.")
        tap(rule, "ferry-app")
        waitFor(rule, "The top of ferry-app, read live on Grace's desktop")
        waitFor(rule, "README.md")
        tap(rule, "src/")
        waitFor(rule, "src/ of ferry-app")
        waitFor(rule, "Main.kt")
        tap(rule, "All shared sources")
        tap(rule, "timetable.txt")
        waitFor(rule, "Mon 09:00 Split")
    }

    /** Ada says the space is for one of the projects she tracks; the row names it. */
    @Test fun saysWhichProjectTheSpaceIsFor() {
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.ada, "chief_project_review", "action" to "add", "name" to "Ferry plan", "idempotencyKey" to "k1")
        at.openSpaces()
        at.openSettings("Trip")
        waitFor(rule, "None named")
        tap(rule, "Projects this Space is for")
        at.tapTop("Ferry plan")
        at.tapTop("Save")
        rule.waitUntil(10_000) { at.space("Trip").projectsFor[at.ada.id] == listOf("project:ferry-plan") }
        rule.waitUntil(10_000) { !at.shows("None named") }
    }

    /** A cap of Ada's brought into the space is added once its Undo window is over. */
    @Test fun bringsACapIntoTheSpace() {
        madeSpace(server, at.ada, "Trip")
        madeCap(at.ada, "Weather")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Bring a cap")
        waitFor(rule, "YOUR CAPS")
        ChiefAtHand.wait(rule, 500)
        tap(rule, "Weather")
        waitFor(rule, "Added Weather")
        at.later(9)
        rule.waitUntil(10_000) { at.space("Trip").caps.any { it.title == "Weather" } }
    }
}
