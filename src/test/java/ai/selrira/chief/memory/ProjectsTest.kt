package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.madeSpace
import stubs.metPerson
import stubs.ranSession
import stubs.spacesOf
import stubs.trackedProject

/** My projects, filing sessions, the card about me and sharing a project, from chief://projects. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A fresh account has no projects; one added opens on its page and then lists. */
    @Test fun addsAProject() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        waitFor(rule, "No projects yet. Add one, or take one Chief suggests below.")
        tap(rule, "Add a project")
        type(rule, "A project's name", "Moon Base")
        tap(rule, "Add")
        waitFor(rule, "Added as a project. Chief organizes its context here.")
        waitFor(rule, "No session is filed here yet.")
        tap(rule, "Back to Projects")
        waitFor(rule, "Moon Base")
        assertEquals(JsonPrimitive("tracked"), server.account(ChiefAtHand.EMAIL).list("projects").single()["state"])
    }

    /** A project renamed and described in one save: both are kept, the rename on the description's change. */
    @Test fun renamesAndDescribesAProject() {
        val ada = server.account(ChiefAtHand.EMAIL)
        trackedProject(ada, "Moon Base")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        tap(rule, "Moon Base")
        tap(rule, "Edit")
        type(rule, "A project's name", "Lunar Base")
        type(rule, "What the work is", "A base on the moon")
        tap(rule, "Save")
        rule.waitUntil(10_000) { ada.list("projects").single()["currentName"] == JsonPrimitive("Lunar Base") }
        assertEquals(JsonPrimitive("A base on the moon"), ada.list("projects").single()["description"])
        waitFor(rule, "A base on the moon")
    }

    /** The "About you" card takes a line in the person's words, and shows it as new until marked read. */
    @Test fun addsALineAboutYou() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        tap(rule, "About you")
        tap(rule, "Add something Chief should know about you")
        type(rule, "In your words, one line of up to 200 characters", "I run the Moon Base launch")
        tap(rule, "Add to your card")
        waitFor(rule, "I run the Moon Base launch")
        tap(rule, "Mark as read")
        waitFor(rule, "Nothing new since you looked")
    }

    /** A session Chief read on the person's computer is unfiled, filed with its folder under a project, and then
     *  shows on the project's page; Chief no longer suggests a project for its folder. */
    @Test fun filesUnfiledSessions() {
        val ada = server.account(ChiefAtHand.EMAIL)
        trackedProject(ada, "Moon Base")
        ranSession(ada, "/home/ada/moonbase", "Fix the fuel gauge")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        waitFor(rule, "Its sessions ran in /home/ada/moonbase.")
        tap(rule, "1 session isn't in a project")
        tap(rule, "File all 1 under…")
        tap(rule, "Moon Base")
        tap(rule, "File all 1")
        waitFor(rule, "Filed 1 session under Moon Base.")
        waitFor(rule, "Every session of yours is filed under a project.")
        tap(rule, "Back to Projects")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Its sessions ran in /home/ada/moonbase.")).fetchSemanticsNodes().isEmpty() }
        tap(rule, "Moon Base")
        waitFor(rule, "Fix the fuel gauge")
    }

    /** Chief suggests a project for a folder of unfiled sessions; taking it adds the project with its sessions.
     *  Chief suggests inviting someone it met; inviting them sends the invitation. */
    @Test fun takesChiefsSuggestions() {
        val ada = server.account(ChiefAtHand.EMAIL)
        ranSession(ada, "/home/ada/moonbase", "Fix the fuel gauge")
        metPerson(ada, "Grace Hopper", "grace@example.com")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        waitFor(rule, "Its sessions ran in /home/ada/moonbase.")
        tap(rule, "Add as a project")
        waitFor(rule, "Added as a project. Chief organizes its context here.")
        waitFor(rule, "YOUR PROJECTS · 1")
        assertEquals(JsonPrimitive("moonbase"), ((ada.list("sessions").single()["filing"]) as JsonObject)["project"])
        tap(rule, "Invite Grace")
        waitFor(rule, "Invited Grace Hopper.")
        assertEquals(JsonPrimitive("grace@example.com"), ada.list("teamInvites").single()["email"])
    }

    /** A project is shared into a space made for it, once the person allows what Chief prepared. */
    @Test fun sharesAProjectIntoANewSpace() {
        val ada = server.account(ChiefAtHand.EMAIL)
        trackedProject(ada, "Moon Base")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        tap(rule, "Moon Base")
        tap(rule, "Share with a space")
        tap(rule, "New space")
        waitFor(rule, "WHAT THEY CAN READ")
        tap(rule, "Share")
        waitFor(rule, "Moon Base is shared in Moon Base. Its people can ask Chief about it now.")
        val share = ada.list("projectShares").single()
        assertEquals(JsonPrimitive("allowed"), share["status"])
        assertEquals(spacesOf(server, ada).single()["spaceId"], share["spaceId"])
        // Shared, it is among the space's projects for its people to browse.
        assertEquals(listOf("Moon Base"), stubs.spacesState(server).spaces.single().projects.map { it.name })
    }

    /** Choosing one of the person's spaces prepares the proposal; "Not now" denies it and closes the sheet. */
    @Test fun declinesSharingIntoASpace() {
        val ada = server.account(ChiefAtHand.EMAIL)
        trackedProject(ada, "Moon Base")
        madeSpace(server, ada, "Launch crew")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://projects")
        tap(rule, "Moon Base")
        tap(rule, "Share with a space")
        tap(rule, "Launch crew")
        waitFor(rule, "Share Moon Base in Launch crew?")
        tap(rule, "Not now")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Not now")).fetchSemanticsNodes().isEmpty() }
        assertEquals(JsonPrimitive("denied"), ada.list("projectShares").single()["status"])
    }
}
