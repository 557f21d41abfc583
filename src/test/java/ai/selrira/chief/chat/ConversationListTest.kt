package ai.selrira.chief.chat

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.signIn
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Account
import stubs.ToolCall

/** CH1-CH10: the conversation list, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val grace by lazy { server.account("grace@example.com") }

    /** What [who]'s own app would ask the server. */
    private fun Account.asks(tool: String, vararg args: Pair<String, String>): JsonElement =
        server.tools.getValue(tool)(ToolCall(server, this, "their-phone", JsonObject(args.associate { it.first to JsonPrimitive(it.second) }), null))

    private fun shows(text: String) =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    /** Signs in and goes from the Chief chat the first run opens to the list, its people shown. */
    private fun toList() {
        signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
        waitFor(rule, "People & agents, Expand")
        tap(rule, "People & agents, Expand")
        waitFor(rule, "Chief")
    }

    @Test fun theListShowsAConversationSomeoneStartsAsItArrives() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
    }
}
