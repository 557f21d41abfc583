package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.MainActivity
import ai.selrira.chief.push.ChiefMessagingService
import ai.selrira.chief.push.ChiefPush
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import android.app.RemoteInput
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager
import stubs.chiefConversation
import stubs.conversationOf
import stubs.fileCard
import stubs.messagesOf
import stubs.post
import stubs.shellOf

/** Pushes, and the test notification. Firebase can't reach this phone here, so the test does what Google would: the build step's
 *  project settings (string resources), the new token (onNewToken) and the data message (onMessageReceived). */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val app get() = rule.activity.application as ChiefApplication
    private val notices: ShadowNotificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var fcm: ChiefMessagingService

    /** FCM's new token is registered by the push job; a message push shows a conversation
     *  notification (none while its conversation is on screen), and its tap opens the message in its conversation. */
    @Test fun aPushShowsTheMessageAndItsTapOpensIt() {
        registered()
        tap(rule, "Back to conversations")
        val chat = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val first = chiefSays(chat, "Your train leaves at six")
        tap(rule, "Chief, new")
        pushed(chat, first, "Your train leaves at six")
        assertTrue(notices.allNotifications.isEmpty())
        tap(rule, "Back to conversations")
        pushed(chat, chiefSays(chat, "The taxi is booked"), "The taxi is booked")
        val shown = notices.allNotifications.single()
        // Chief's message, styled as a conversation.
        assertEquals(listOf("Chief", "The taxi is booked", Notification.MessagingStyle::class.java.name),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_TEMPLATE).map { shown.extras.getCharSequence(it).toString() })
        open(rule, shadowOf(shown.contentIntent).savedIntent)
        waitFor(rule, "The taxi is booked")
        waitFor(rule, "Back to conversations")
    }

    /** A message pushed for her Chief chat while the list shows is kept on the phone, not read by her: its row stays
     *  new, and the chat opens on the "New" line above it; back on the list, what showed is read. */
    @Test fun aPushedMessageStaysNewUntilHerChatShowsIt() {
        registered()
        tap(rule, "Back to conversations")
        val chat = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        pushed(chat, chiefSays(chat, "Your train leaves at 9:40"), "Your train leaves at 9:40")
        tap(rule, "Chief, new")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("New", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { conversationOf(ada, chat)!!["readSeq"] != null }
        tap(rule, "Back to conversations")
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription("People & agents", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithContentDescription("Chief, new").fetchSemanticsNodes().isEmpty()
        }
    }

    /** Reply on a message's notification sends the words to its conversation, and the notification goes. A
     *  push for another account shows nothing. */
    @Test fun aReplyFromTheNotificationGoesToTheConversation() {
        registered()
        tap(rule, "Back to conversations")
        val chat = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val asked = chiefSays(chat, "Shall I book a taxi?")
        pushed(chat, asked, "Shall I book a taxi?", owner = UUID.randomUUID().toString())
        assertTrue(notices.allNotifications.isEmpty())
        pushed(chat, asked, "Shall I book a taxi?")
        press("Reply…", "Yes, at five")
        rule.waitUntil(10_000) { messagesOf(server, chat).any { it["text"]?.jsonPrimitive?.content == "Yes, at five" } }
        rule.waitUntil(10_000) { notices.allNotifications.isEmpty() }
    }

    /** An agent's question pushed with its options: a button answers its card, and the notification goes; a
     *  later answer to the card, settled meanwhile, is refused in a notice that says why. */
    @Test fun aButtonAnswersTheQuestionAndALateAnswerIsRefused() {
        registered()
        tap(rule, "Back to conversations")
        val chat = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val card = fileCard(server, ada, chat, "Book the taxi for five?", listOf("Yes", "No"))
        val question = mapOf("chief_category" to "AGENT_QUESTION_2", "conversation_id" to chat, "card_id" to card,
            "options" to """["Yes","No"]""", "title" to "Scout asks", "body" to "Book the taxi for five?")
        push(question)
        press("1")
        rule.waitUntil(10_000) { notices.allNotifications.isEmpty() }
        assertEquals("Yes", ada.list("cards").first { it["id"]!!.jsonPrimitive.content == card }["answer"]!!.jsonPrimitive.content)
        push(question)
        press("2")
        rule.waitUntil(10_000) { notices.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "That card was already closed" } }
    }

    /** Settings › Notifications sends a test notification to a registered phone: the server keeps the test's key,
     *  and the app says it is queued. The test pushed back, once tapped, confirms it. */
    @Test fun aRegisteredPhoneSendsATestNotification() {
        registered()
        open(rule, "chief://settings?at=notification-settings")
        tap(rule, "Send a test notification")
        waitFor(rule, "Test queued. Open it to confirm delivery.")
        assertEquals(listOf("sent"), shellOf(ada).tests.values.toList())
        push(mapOf("category" to "TEST", "notification_test_key" to shellOf(ada).tests.keys.single(), "title" to "Chief test", "body" to "It reached you"))
        open(rule, shadowOf(notices.allNotifications.single().contentIntent).savedIntent)
        rule.waitUntil(10_000) { shellOf(ada).tests.values.toList() == listOf("opened") }
    }

    /** The first run's chat, open before the conversations are listed (a slow network), holds back its pushes too. */
    @Test fun aPushForTheChatOpenBeforeItIsListedShowsNothing() {
        val listed = CountDownLatch(1)
        val list = server.tools.getValue("chief_conversation_list")
        server.tools["chief_conversation_list"] = { call -> listed.await(30, TimeUnit.SECONDS); list(call) }
        registered()
        val chat = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        pushed(chat, chiefSays(chat, "The taxi is booked"), "The taxi is booked")
        assertTrue(notices.allNotifications.isEmpty())
        listed.countDown()
    }

    /** Chief's message in [chat], as the server would keep it before pushing it; its id. */
    private fun chiefSays(chat: String, text: String) =
        post(server, chat, buildJsonObject { put("role", "assistant"); put("agent", "Chief"); put("text", text); put("revision", 1) })["id"]!!.jsonPrimitive.content

    /** The data message the server sends through FCM for a new message, as FCM hands it to the app. */
    private fun pushed(chat: String, message: String, text: String, owner: String = ada.id) = push(mapOf("chief_category" to "MESSAGE",
        "conversation_id" to chat, "message_id" to message, "title" to "Chief", "body" to text, "sender_id" to "chief", "sender_name" to "Chief"), owner)

    private fun push(data: Map<String, String>, owner: String = ada.id) = fcm.onMessageReceived(RemoteMessage.Builder("chief@fcm.googleapis.com")
        .setData(data + mapOf("user_id" to owner, "server_origin" to server.origin, "notification" to """{"banner":true,"sound":true}""")).build())

    /** Presses the notification's button [title], as the system hands the press to the app. */
    private fun press(title: String, words: String? = null) {
        val button = notices.allNotifications.last().actions.first { it.title == title }
        val filled = Intent().also { if (words != null) RemoteInput.addResultsToIntent(button.remoteInputs, it, Bundle().apply { putCharSequence("ai.selrira.chief.push.REPLY_TEXT", words) }) }
        button.actionIntent.send(app, 0, filled)
    }

    /** Signed in with push set up: the project settings in place, FCM's token handed over and registered by the job. */
    private fun registered() {
        ChiefAtHand.signIn(rule)
        firebaseProject(app)
        rule.runOnUiThread { fcm = Robolectric.setupService(ChiefMessagingService::class.java) }
        fcm.onNewToken("fcm-token-of-this-phone")
        runBlocking { ChiefPush.reconcileNow(app) } // what Android does with the job reconcile scheduled
        assertEquals("fcm-token-of-this-phone", server.pushTokens[ada.id])
    }
}

/** What Google's build step (the google-services plugin) would give the app from the project's settings file:
 *  the Firebase project as string resources, which the app reads (FirebaseOptions.fromResource). */
internal fun firebaseProject(app: ChiefApplication) {
    val given = mapOf("google_app_id" to "1:1035469437089:android:73a4fb8297b2cd4f", "google_api_key" to "AIzaSyB-standin-standin-standin-00000",
        "project_id" to "chief-stand-in", "gcm_defaultSenderId" to "1035469437089")
    val names = given.keys.toList()
    val base = app.baseContext
    val built = base.resources
    val settings = object : Resources(built.assets, built.displayMetrics, built.configuration) {
        override fun getIdentifier(name: String, type: String?, pkg: String?): Int =
            if (type == "string" && name in given) 0x7f7e0000 + names.indexOf(name) else super.getIdentifier(name, type, pkg)
        override fun getString(id: Int): String = if (id ushr 16 == 0x7f7e) given.getValue(names[id and 0xffff]) else super.getString(id)
    }
    base.javaClass.getDeclaredMethod("setResources", Resources::class.java).apply { isAccessible = true }.invoke(base, settings)
}
