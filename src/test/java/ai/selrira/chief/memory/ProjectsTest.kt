package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ME9, ME11: my projects and the card about me, from chief://projects. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** ME9: a fresh account has no projects; one added opens on its page and then lists. */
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

    /** ME11: the "About you" card takes a line in the person's words, and shows it as new until marked read. */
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
}
