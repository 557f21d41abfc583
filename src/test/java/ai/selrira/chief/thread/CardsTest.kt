package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefConversation
import stubs.fileCard

/** Cards waiting on the person in a conversation. */
@RunWith(RobolectricTestRunner::class)
class CardsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A card in the Chief chat answered with one of its options settles on the server and leaves the thread. */
    @Test fun answersACard() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val id = fileCard(server, ada, chief, "Ship the March report?", listOf("Ship it", "Hold it"))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Ship the March report?")
        tap(rule, "Ship it")
        rule.waitUntil(10_000) {
            ada.list("cards").single { it["id"]!!.jsonPrimitive.content == id }["answer"]?.jsonPrimitive?.content == "Ship it" &&
                rule.onAllNodes(hasText("Hold it")).fetchSemanticsNodes().isEmpty()
        }
    }

    /** A card settled elsewhere meanwhile is refused when answered here, and the refusal shows on the card. */
    @Test fun showsARefusedAnswer() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        fileCard(server, ada, chief, "Ship the March report?", listOf("Ship it", "Hold it"))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Ship the March report?")
        val cards = ada.list("cards")
        cards[0] = JsonObject(cards[0] + ("state" to JsonPrimitive("answered")))
        tap(rule, "Hold it")
        waitFor(rule, "That card is settled already.")
    }
}
