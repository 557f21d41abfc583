package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.back
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefConversation
import stubs.postMessage

/** CH11, CH12: a conversation opens, reads and sends, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun opensTheChiefChatFromTheListAndReadsEarlierMessages() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"].toString().trim('"')
        repeat(105) { postMessage(server, ada, chief, "Note $it") }
        ChiefAtHand.signIn(rule)
        ChiefAtHand.wait(rule, 3000)
        println(rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString())
        waitFor(rule, "Note 104")
        back(rule)
        tap(rule, "Chief")
        waitFor(rule, "Load earlier")
        tap(rule, "Load earlier")
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Load earlier")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun sendsToChiefAndChiefAnswers() {
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        type(rule, "Your message", "Hello Chief")
        tap(rule, "Send")
        waitFor(rule, "Noted: Hello Chief")
    }
}
