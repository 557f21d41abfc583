package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.chiefConversation
import stubs.filesOf
import stubs.messagesOf
import stubs.sendsFile

/** Files in a conversation: sent with a message, opened and saved when received (text, a photo); a voice memo. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** What the system's document picker (or the place a file is saved to) answers the app's last request with. */
    private fun picked(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val asked = shadow.peekNextStartedActivityForResult().intent
        rule.runOnUiThread { shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** A text file picked from the system's picker goes with Ada's message: prepared, its bytes put, and its card shows. */
    @Test fun attachesAFileToAMessage() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val uri = Uri.parse("content://documents/packing.txt")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { Documents.TEXT.byteInputStream() }
        ChiefAtHand.signIn(rule)
        ChiefAtHand.type(rule, "Your message", "The list")
        tap(rule, "Attach files")
        picked(uri)
        waitFor(rule, "Remove packing.txt")
        tap(rule, "Send")
        waitFor(rule, "Preview packing.txt")
        val sent = (messagesOf(server, chief).first()["content"] as JsonArray).single() as JsonObject
        assertEquals("packing.txt", sent["name"]!!.jsonPrimitive.content)
        assertEquals(Documents.TEXT, filesOf(server)[sent["attachment_id"]!!.jsonPrimitive.content]!!.bytes!!.decodeToString())
    }

    /** A text file Chief sent previews its words, opens full screen, and its original is saved where Ada picks. */
    @Test fun opensAndSavesAReceivedFile() {
        val ada = server.account(ChiefAtHand.EMAIL)
        sendsFile(server, chiefConversation(ada)["id"]!!.jsonPrimitive.content, "Chief", "menu.txt", "Soup, bread, cheese".encodeToByteArray())
        val saved = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/saved/menu.txt")
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, saved)
        ChiefAtHand.signIn(rule)
        tap(rule, "Preview menu.txt")
        tap(rule, "Soup, bread, cheese")
        tap(rule, "Save original")
        picked(uri)
        rule.waitUntil(10_000) { saved.toString() == "Soup, bread, cheese" }
    }

    /** A photo Chief sent shows in the conversation, opens full screen, and its original is saved where Ada picks. */
    @Test fun opensAndSavesAReceivedPhoto() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        sendsFile(server, chiefConversation(ada)["id"]!!.jsonPrimitive.content, "Chief", "garden.png", png, "image/png")
        val saved = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/saved/garden.png")
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, saved)
        ChiefAtHand.signIn(rule)
        // The photo shows once its bytes came and were read; then a tap opens it full screen.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("garden.png"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap(rule, "garden.png")
        waitFor(rule, "garden.png. Pinch to zoom, double tap to zoom in or out.")
        tap(rule, "Save original")
        picked(uri)
        rule.waitUntil(10_000) { saved.toByteArray().contentEquals(png) }
    }

    /** A picked file over 25 MiB is refused before it is read; a received file whose bytes changed on the
     *  way doesn't match its digest, and its preview says so instead of showing them. */
    @Test fun refusesAFileTooLargeOrChangedOnTheWay() {
        val ada = server.account(ChiefAtHand.EMAIL)
        sendsFile(server, chiefConversation(ada)["id"]!!.jsonPrimitive.content, "Chief", "menu.txt", "Soup, bread, cheese".encodeToByteArray())
        filesOf(server).values.single().bytes = "Soup, bread, cheese!".encodeToByteArray()
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        ChiefAtHand.signIn(rule)
        ChiefAtHand.type(rule, "Your message", "The film")
        tap(rule, "Attach files")
        picked(Uri.parse("content://documents/huge.mp4"))
        waitFor(rule, "Choose a file within 25 MiB.")
        tap(rule, "Preview menu.txt")
        waitFor(rule, "Chief's answer couldn't be read (verified original file).")
    }

    /** A voice memo recorded with the microphone's accessible action, stopped, reviewed and sent: the message
     *  carries the recording as its audio block and shows as a voice bubble. Robolectric's MediaRecorder captures
     *  nothing, so the test writes what the microphone's encoder would into the file the app records to. */
    @Test fun recordsAndSendsAVoiceMemo() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ChiefAtHand.signIn(rule)
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Record voice memo")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Record voice memo"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor(rule, "Recording locked")
        val sound = ByteArray(2000) { (it % 251).toByte() }
        File(rule.activity.cacheDir, "voice-recordings").walk().single { it.isFile }.writeBytes(sound)
        tap(rule, "Stop")
        waitFor(rule, "Remove voice memo")
        tap(rule, "Send")
        waitFor(rule, "Play voice memo")
        val audio = (messagesOf(server, chief).single()["content"] as JsonArray).single() as JsonObject
        assertEquals("audio", audio["type"]!!.jsonPrimitive.content)
        assertEquals(Base64.getEncoder().encodeToString(sound), (audio["source"] as JsonObject)["data"]!!.jsonPrimitive.content)
    }
}

/** The documents the system's picker offers: any name asked for, holding [TEXT] (a "huge…" one says it is 30 MB), or
 *  the file at the path the driver names (content://documents/path). */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.lastPathSegment) ?: "text/plain"
    override fun query(uri: Uri, columns: Array<out String>?, where: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, File(uri.path!!).takeIf { it.isFile }?.length()
            ?: if (uri.lastPathSegment!!.startsWith("huge")) 30_000_000L else TEXT.length.toLong())) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0
    companion object { const val TEXT = "Tent, stove, two mugs" }
}
