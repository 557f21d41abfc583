package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.MainActivity
import ai.selrira.chief.R
import ai.selrira.chief.widget.WaitingWidget
import ai.selrira.chief.widget.WaitingWidgetJob
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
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
import stubs.settingsOf

/** SH2, SH14, SH15, SH35: the shell around the places. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)

    /** SH2 and SH15: coming back to the app reports the phone's time zone and counts what waits, on the Waiting tab. */
    @Test fun comingBackCountsWhatWaitsAndReportsTheZone() {
        ChiefAtHand.signIn(rule)
        ada.list("cards").add(buildJsonObject { put("id", UUID.randomUUID().toString()); put("title", "Approve the budget"); put("state", "waiting") })
        tap(rule, "Back to conversations")
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(rule, "Waiting, 1 waiting")
        assertEquals(JsonPrimitive(TimeZone.getDefault().id), settingsOf(ada)["timeZone"])
    }

    /** SH14: Manage home reads a line for each place; what is asked there goes to Chief in Conversations. */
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

    /** SH35: a waiting card placed on the home screen reads what waits on the person when its job runs. */
    @Test fun theWaitingWidgetCountsTheCards() {
        ChiefAtHand.signIn(rule)
        ada.list("cards").add(buildJsonObject { put("id", UUID.randomUUID().toString()); put("title", "Approve the budget"); put("state", "waiting") })
        val app = rule.activity.application as ChiefApplication
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WaitingWidget::class.java, R.layout.widget_waiting)
        // What the system does with the read the widget scheduled: it runs the job.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1128814423))
        runBlocking { Robolectric.setupService(WaitingWidgetJob::class.java).read(app) }
        assertEquals("1 card", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_counts).text.toString())
    }
}
