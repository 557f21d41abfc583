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

/** WO3: the first day's team invitation, opened by chief://invitations, sends the typed addresses. */
@RunWith(RobolectricTestRunner::class)
class FirstDayTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun invitesTheTeam() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://invitations")
        waitFor(rule, "20 invites left")
        type(rule, "Their emails", "grace@example.com, alan@example.com")
        tap(rule, "Send invites")
        waitFor(rule, "Invites are on their way. You'll hear when someone joins.")
        waitFor(rule, "18 invites left")
        assertEquals(listOf(JsonPrimitive("grace@example.com"), JsonPrimitive("alan@example.com")),
            server.account(ChiefAtHand.EMAIL).list("teamInvites").map { it["email"] })
    }
}
