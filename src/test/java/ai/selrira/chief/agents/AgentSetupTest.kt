package ai.selrira.chief.agents

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.spaces.ScreenLock
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.addAgent
import stubs.computerSignsIn
import stubs.sessionRuns
import stubs.madeSpace

/** Setting agents up against the stand-in server: an agent's engine, limit, instructions, authority and spaces; Your
 *  Chief; an agent system's server. */
@RunWith(RobolectricTestRunner::class)
class AgentSetupTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private fun digest() = ada.list("agents").single()
    private fun JsonObject.at(vararg path: String): String? =
        path.fold(this as kotlinx.serialization.json.JsonElement?) { o, k -> (o as? JsonObject)?.get(k) }.let { (it as? JsonPrimitive)?.content }

    /** The switch on the line that says [text]. */
    private fun switchBy(text: String) {
        val said = rule.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
        rule.onAllNodes(isToggleable()).let { all -> all[all.fetchSemanticsNodes().withIndex().minBy { Math.abs(it.value.boundsInRoot.center.y - said.center.y) }.index] }.performClick()
    }

    /** Signs Ada in with her standing agent (made by Chief from a draft, so Chief keeps its setup), and opens its page from Manage → Agents. */
    private fun openDigest() {
        addAgent(ada, "Morning digest", "Summarize my unread mail every morning.", "Every day at 08:00", managed = true)
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "1 agent.")
        tap(rule, "Morning digest")
        waitFor(rule, "Run now")
    }

    /** Its engine, limit and instructions: on Claude Code, Ada's laptop's harness, in place of its computer's default;
     *  its daily run limit stepped to two; its SKILL.md rewritten as version 2. */
    @Test fun setsItsEngineDailyLimitAndInstructions() {
        ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop","clis":[{"name":"claude","present":true}]}""") as JsonObject
        openDigest()
        tap(rule, "Advanced")
        tap(rule, "Engine override")
        tap(rule, "Follow computer default")
        tap(rule, "Claude Code")
        tap(rule, "Save")
        waitFor(rule, "It runs on Claude Code.")
        assertEquals("claude", digest().at("profile", "spec", "lead"))
        tap(rule, "Advanced")
        tap(rule, "Daily run limit")
        tap(rule, "Set a limit")
        tap(rule, "More runs a day")
        tap(rule, "Save")
        waitFor(rule, "Saved its daily limits.")
        assertEquals("2", digest().at("budgets", "configured", "cycles_per_day"))
        tap(rule, "Advanced")
        waitFor(rule, "Up to 2 runs/day")
        tap(rule, "Edit raw SKILL.md & learned memory")
        tap(rule, "Edit instructions")
        type(rule, "Instructions", "# Morning digest\n\nFive lines at most.")
        tap(rule, "Save instructions")
        waitFor(rule, "Saved its instructions as version 2.")
        waitFor(rule, "Version 2 · 1 file.")
    }

    /** Your Chief, from Settings: Chief in the cloud turned off; its level in a space raised to its memory; a
     *  project's pin to her laptop let go, so Chief picks again; her laptop's sessions offered for unfinished work. */
    @Test fun changesWhereYourChiefAnswers() {
        // A session she runs on her laptop in garden-app pins that project there.
        sessionRuns(ada, computerSignsIn(ada, "Ada's laptop"), "garden-app", "Plant the beds")
        madeSpace(server, ada, "Family")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "Settings")
        tap(rule, "Open ›")
        tap(rule, "Turn off")
        waitFor(rule, "Chief in the cloud is off.")
        tap(rule, "Family")
        tap(rule, "With memory")
        waitFor(rule, "works with memory now.")
        ChiefAtHand.back(rule)
        waitFor(rule, "With memory · Only you")
        tap(rule, "Project routing (optional) · 1 rule (garden-app → Ada's laptop)")
        waitFor(rule, "Continue unfinished work in")
        tap(rule, "Let your Chief pick")
        waitFor(rule, "Project routing (optional) · Automatic")
        assertEquals(0, ada.list("routingPreferences").size)
    }

    /** Its instructions: a save over a version someone else replaced meanwhile is refused, and says so. */
    @Test fun refusesInstructionsChangedMeanwhile() {
        openDigest()
        tap(rule, "Advanced")
        tap(rule, "Edit raw SKILL.md & learned memory")
        tap(rule, "Edit instructions")
        val agents = ada.list("agents")
        agents[0] = JsonObject(agents[0] + ("skill" to Json.parseToJsonElement("""{"version":2,"files":[{"path":"SKILL.md","content":"# Digest"}]}""")))
        type(rule, "Instructions", "# Morning digest\n\nFive lines at most.")
        tap(rule, "Save instructions")
        waitFor(rule, "Its instructions changed since you opened them.")
        assertEquals("# Digest", digest().let { ((it["skill"] as JsonObject)["files"] as kotlinx.serialization.json.JsonArray)[0] as JsonObject }.at("content"))
    }

    /** Its instructions beside a file of over a megabyte: they are said to be unreadable, not left to crash or to lose it. */
    @Test fun saysInstructionsWithAFileOverAMegabyteCannotBeRead() {
        openDigest()
        val agents = ada.list("agents")
        agents[0] = JsonObject(agents[0] + ("skill" to Json.parseToJsonElement("""{"version":1,"files":[{"path":"SKILL.md","content":"# Digest"},{"path":"senders.csv","content":"${"a".repeat(1_000_001)}"}]}""")))
        tap(rule, "Advanced")
        tap(rule, "Edit raw SKILL.md & learned memory")
        waitFor(rule, "Chief's answer couldn't be read (chief_agent_skill_show).")
    }

    /** Its standing authority raised to adding read-only access, after the confirm; then it is added to a space
     *  of Ada's and given its memory there, and its page names the space; taken out of it there, it is in none. */
    @Test fun raisesItsAuthorityAndAddsItToASpace() {
        madeSpace(server, ada, "Family")
        openDigest()
        tap(rule, "Standing authority")
        tap(rule, "Auto-add read-only access")
        tap(rule, "Allow Auto-add read-only access")
        waitFor(rule, "Standing authority: Auto-add read-only access")
        assertEquals("reads", digest().at("managed", "capCeiling"))
        ChiefAtHand.back(rule)
        tap(rule, "Spaces & caps")
        tap(rule, "Add to a space ›")
        tap(rule, "Family")
        tap(rule, "With memory")
        waitFor(rule, "works with memory now.")
        ChiefAtHand.back(rule)
        ChiefAtHand.back(rule)
        ChiefAtHand.back(rule)
        waitFor(rule, "Family (With memory)")
        tap(rule, "Spaces & caps")
        tap(rule, "Family")
        tap(rule, "Take it out of Family")
        ChiefAtHand.back(rule)
        waitFor(rule, "In no space")
    }

    /** An agent's computer access: an agent asked for with full computer access, on her laptop as its review has her
     *  pick and confirm; on its page, Where it runs › Tune takes it back to only what she gives it. */
    @Test fun givesFullComputerAccessAndTunesItBack() {
        ScreenLock.set()
        ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop","clis":[{"name":"claude","present":true}]}""") as JsonObject
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "No agents work for you yet.")
        tap(rule, "Add")
        type(rule, "What should it do?", "Tidy my downloads folder every day, with full computer access.")
        tap(rule, "Send")
        waitFor(rule, "REVIEW · 2 OF 2")
        tap(rule, "Where it runs")
        tap(rule, "Ada's laptop")
        waitFor(rule, "It can do anything you can do on Ada's laptop.")
        switchBy("I confirm the full computer access shown above.")
        tap(rule, "Turn on")
        // Setting it up with full access takes her own hands: the device asks for its screen lock, and she unlocks.
        ScreenLock.unlock(rule)
        tap(rule, "See the agent")
        waitFor(rule, "Message it")
        tap(rule, "Where it runs")
        waitFor(rule, "Full computer access on Ada's laptop")
        tap(rule, "Tune")
        tap(rule, "Only what you give it here")
        tap(rule, "Save")
        rule.waitUntil(10_000) { digest().at("managed", "access", "kind") == "restricted" }
        waitFor(rule, "Only its caps and spaces")
    }

    /** A Hermes server connected by its address and API key, once Ada approved Chief there; its agent
     *  chosen to join. */
    @Test fun connectsAHermesServerAndJoinsItsAgent() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "No agents work for you yet.")
        tap(rule, "Add")
        tap(rule, "Hermes, OpenClaw, Claude, ChatGPT")
        tap(rule, "Hermes or OpenClaw")
        tap(rule, "Hermes")
        type(rule, "Address", "https://hermes.example.com")
        type(rule, "API key", "hk-0123456789abcdef")
        tap(rule, "Connect")
        tap(rule, "I approved it")
        waitFor(rule, "Which agents join?")
        tap(rule, "Join")
        waitFor(rule, "1 agent joined Chief as yours.")
        waitFor(rule, "Hermes profile default")
        val joined = ada.list("agentSystems").single()["agents"].let { (it as kotlinx.serialization.json.JsonArray).single() as JsonObject }
        assertEquals("true", joined.at("joined"))
    }

    /** Ada's laptop's page lists its coding tools in order; it is set to connect every tool it finds, and to
     *  leave her agent with a job to her other computers. */
    @Test fun setsTheToolsAndWorkOfAComputer() {
        ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop",
            "clis":[{"name":"claude","present":true,"plan":"pro plan"},{"name":"codex","present":true,"plan":"plus plan"}]}""") as JsonObject
        openDigest()
        ChiefAtHand.back(rule)
        tap(rule, "Computers")
        tap(rule, "Ada's laptop")
        waitFor(rule, "Pro plan")
        waitFor(rule, "Plus plan")
        switchBy("Auto-connect coding tools")
        waitFor(rule, "Chief connects every coding tool it finds on Ada's laptop.")
        tap(rule, "The work it takes")
        waitFor(rule, "@morning-digest")
        switchBy("@morning-digest")
        tap(rule, "Apply")
        waitFor(rule, "Your assistant · waking idle sessions")
        val laptop = ada.list("computers").single()
        assertEquals("true", laptop.at("autoConnect"))
        assertEquals(digest().at("id"), (laptop["work"] as JsonObject)["agentsOff"].let { (it as kotlinx.serialization.json.JsonArray).single() as JsonPrimitive }.content)
    }

    /** Claude Code on Ada's laptop added as an agent of hers, named and put in her space Family, through its
     *  review; it is made to run there, and its page names the space. */
    @Test fun addsAHarnessAgentIntoASpace() {
        ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop",
            "clis":[{"name":"claude","present":true}]}""") as JsonObject
        madeSpace(server, ada, "Family")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "No agents work for you yet.")
        tap(rule, "Add")
        tap(rule, "Agents you already run")
        waitFor(rule, "On Ada's laptop")
        tap(rule, "Add")
        type(rule, "Name", "Laptop Claude")
        switchBy("Family")
        tap(rule, "Review setup")
        tap(rule, "Turn on")
        waitFor(rule, "Already applied: made Laptop Claude.")
        assertEquals("claude", digest().at("profile", "spec", "lead"))
        tap(rule, "See the agent")
        waitFor(rule, "Family (In this space)")
    }

    /** From Trip's people panel, Claude Code on Ada's laptop added there and, ticked under other spaces, to Family. */
    @Test fun addsAnAgentHereAndToAnotherSpace() {
        ada.list("computers") += Json.parseToJsonElement("""{"deviceId":"${UUID.randomUUID()}","name":"Ada's laptop",
            "clis":[{"name":"claude","present":true}]}""") as JsonObject
        madeSpace(server, ada, "Family")
        madeSpace(server, ada, "Trip")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Spaces, Expand")
        tap(rule, "Trip")
        tap(rule, "People & agents in Trip")
        tap(rule, "Add an agent")
        tap(rule, "Add")
        type(rule, "Name", "Laptop Claude")
        tap(rule, "▸ Also add it to other spaces")
        ChiefAtHand.toggle(rule, "Family")
        tap(rule, "Review setup")
        tap(rule, "Turn on")
        tap(rule, "See the agent")
        waitFor(rule, "Family (In this space) · Trip (In this space)")
    }
}
