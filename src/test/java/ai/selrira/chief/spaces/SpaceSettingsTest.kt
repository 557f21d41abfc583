package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.madeSpace

/** SP8, SP10, SP13: a space's settings beyond its name: its share link, your memory in it, its discussions. */
@RunWith(RobolectricTestRunner::class)
class SpaceSettingsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    /** SP8 then SP10: starts and stops the share link; puts Ada's memory in the space. */
    @Test fun sharesByLinkAndPutsMyMemoryHere() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Share link")
        at.tapTop("Start sharing")
        waitFor(rule, "Copy the link")
        val token = at.space("Trip").link!!
        assertEquals("${server.origin}/join/$token", at.act(at.ada, "chief_space_share_show", "spaceId" to at.space("Trip").id)
            .let { (it as kotlinx.serialization.json.JsonObject)["link"]!!.text("url") })
        at.tapTop("Stop the link")
        waitFor(rule, "It has no live link.")
        assertEquals(null, at.space("Trip").link)
        ChiefAtHand.back(rule)
        tap(rule, "Your memory here")
        at.tapTop("Put my memory here")
        waitFor(rule, "Your memory is in the space again.")
        waitFor(rule, "Shared here")
        assertTrue(at.ada.id in at.space("Trip").memory)
    }

    /** SP13: a discussion started from the settings' Discussions sheet is made in the space and shows. */
    @Test fun startsADiscussion() {
        madeSpace(server, at.ada, "Trip")
        at.openSpaces()
        at.openSettings("Trip")
        tap(rule, "Discussions")
        at.tapTop("New discussion")
        type(rule, "Launch checklist", "Packing list")
        at.tapTop("Start discussion")
        rule.waitUntil(10_000) { at.space("Trip").discussions.any { it.title == "Packing list" } }
        waitFor(rule, "Packing list")
    }
}
