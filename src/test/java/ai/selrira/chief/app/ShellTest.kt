package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.MainActivity
import ai.selrira.chief.R
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.widget.WaitingWidget
import ai.selrira.chief.widget.WaitingWidgetJob
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.madeSpace
import stubs.settingsOf
import stubs.spacesState
import stubs.shellOf

/** The shell around the places. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)

    /** Coming back to the app reports the phone's time zone and counts what waits, on the Waiting tab. */
    @Test fun comingBackCountsWhatWaitsAndReportsTheZone() {
        ChiefAtHand.signIn(rule)
        ada.list("cards").add(buildJsonObject { put("id", UUID.randomUUID().toString()); put("title", "Approve the budget"); put("state", "waiting") })
        tap(rule, "Back to conversations")
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(rule, "Waiting, 1 waiting")
        assertEquals(JsonPrimitive(TimeZone.getDefault().id), settingsOf(ada)["timeZone"])
    }

    /** The sync store follows the server from its cookie: coming back to the app keeps a space Ada made
     *  meanwhile, with the spaces' counts, and lets go of it once she is out; the account page keeps her settings. */
    @Test fun comingBackBringsTheSyncStoreUpToDate() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        val model = ViewModelProvider(rule.activity)[ChiefAppModel::class.java]
        fun kept(kind: String) = runBlocking { model.sync.kept(kind) }
        fun comeBack() {
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        }
        val space = madeSpace(server, ada, "Garden club")
        comeBack()
        rule.waitUntil(10_000) { space in kept("space") }
        assertNotNull(kept("space")["__counts"])
        spacesState(server).spaces.first { it.id == space }.members.remove(ada.id)
        comeBack()
        rule.waitUntil(10_000) { space !in kept("space") }
        open(rule, "chief://account")
        rule.waitUntil(10_000) { kept("setting")["self"] != null }
    }

    /** Manage home reads a line for each place; what is asked there goes to Chief in Conversations. */
    @Test fun manageHomeShowsItsLinesAndSendsAnAskToChief() {
        ada.list("connections").add(buildJsonObject { put("id", "c1"); put("name", "Mail") })
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "1 connection.")
        type(rule, "Ask Chief", "Add my calendar")
        tap(rule, "Send")
        waitFor(rule, "Add my calendar")
        waitFor(rule, "Back to conversations")
    }

    /** A waiting card placed on the home screen reads what waits on the person when its job runs. */
    @Test fun theWaitingWidgetCountsTheCards() {
        // Waiting before the app starts, so the figures the app hands the widget agree with the server's.
        ada.list("cards").add(buildJsonObject { put("id", UUID.randomUUID().toString()); put("title", "Approve the budget"); put("state", "waiting") })
        ChiefAtHand.signIn(rule)
        val app = rule.activity.application as ChiefApplication
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        var id = 0
        rule.runOnUiThread { id = widgets.createWidget(WaitingWidget::class.java, R.layout.widget_waiting) }
        // What the system does with the read the widget scheduled: it runs the job.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1128814423))
        rule.runOnUiThread { runBlocking { Robolectric.setupService(WaitingWidgetJob::class.java).read(app) } }
        rule.runOnUiThread { assertEquals("1 card", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_counts).text.toString()) }
    }

    /** The phone's push registration runs as a job; this build has no Firebase set up, so the phone tells the
     *  server its permission and why it can't register, and stops there. */
    @Test fun registeringForPushReportsWhyThisBuildCannot() {
        ChiefAtHand.signIn(rule)
        val app = rule.activity.application as ChiefApplication
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1128810051))
        runBlocking { ChiefPush.reconcileNow(app) }
        val report = shellOf(ada).devices.values.single()
        assertEquals(JsonPrimitive("This build cannot register for push."), report["registrationError"])
    }

    /** Ctrl+2 on a keyboard opens Manage, Ctrl+1 goes back to Conversations. */
    @Test fun keyboardShortcutsMoveBetweenDoors() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        ChiefAtHand.chord(rule, "Ctrl+2")
        waitFor(rule, "What Chief can reach, and who can reach Chief.")
        ChiefAtHand.chord(rule, "Ctrl+1")
        waitFor(rule, "Find conversations")
    }

    /** The avatar's menu names the person and opens Settings. */
    @Test fun theAccountMenuOpensSettings() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Account, Ada")
        waitFor(rule, ChiefAtHand.EMAIL)
        tap(rule, "Settings")
        waitFor(rule, "All notification settings")
    }

    /** The avatar's menu takes her Google photo: its page opens in a Custom Tab, and once the browser comes back the
     *  app shows the picture the server took from Google. */
    @Test fun theAccountMenuTakesHerGooglePhoto() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Account, Ada")
        tap(rule, "Your photo. Change photo")
        tap(rule, "Use your Google photo")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        follow(rule, shadowOf(rule.activity).nextStartedActivity.dataString!!)
        val photo = ViewModelProvider(rule.activity)[ChiefAppModel::class.java].photo
        rule.waitUntil(10_000) { photo.picture != null }
        assertEquals("google", shellOf(ada).pictureOwner)
    }

    /** With two orgs, the chip on Manage narrows what shows to one: later calls name it (X-Chief-Default-Org). */
    @Test fun theOrgChipNarrowsToOneOrg() {
        ada.list("orgs").add(buildJsonObject { put("id", "org-acme"); put("name", "Acme"); put("kind", "org"); put("role", "admin") })
        ada.list("connections").add(buildJsonObject { put("id", "mail"); put("name", "Mail") })
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "1 connection.")
        tap(rule, "Showing All orgs. Change")
        tap(rule, "Acme")
        waitFor(rule, "Showing Acme. Change")
        tap(rule, "Conversations")
        tap(rule, "Manage")
        waitFor(rule, "Chief reaches nothing of yours yet.")
    }
}
