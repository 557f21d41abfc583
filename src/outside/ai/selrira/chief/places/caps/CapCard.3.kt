/*
 * Draws pieces of the cap card: a full-screen QR with its link, a plain gradient square, and the
 * Call level of the card. CallLevel keeps an unsent draft and asks caps for a new card from an
 * effect keyed on caps.state. It then picks one of three bodies by that state: an ended notice, a
 * making notice, or the full card. The full card has a QR tile, its link, the card's actions and a
 * composer that starts a call.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay

/** The QR, full screen, with its link beneath. */
@Composable
private fun QRFullScreen(image: ImageBitmap, link: String, onDismiss: () -> Unit) {
    // Checked after each composition is applied, not while it is still being built.
    SideEffect { pre(link.isNotEmpty()) { "a full-screen QR always names its link" } }
    // onDismiss goes only to the scrim, and nothing inside the column closes the view.
    ChiefScrim(onDismiss = onDismiss) {
        // The scrim carries dismissal.
        val centerStyle = Chief.type.capText.copy(color = Chief.colors.inkSecondary)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The link doubles as the image's content description, so a screen reader speaks it.
            // FilterQuality.None samples without smoothing, which keeps the QR modules hard-edged
            // when scaled.
            Image(
                image,
                contentDescription = link,
                modifier = Modifier.fillMaxWidth(Motion.Scale.modal)
                    .padding(Tokens.Space.s4)
                    .clip(RoundedCornerShape(Tokens.Radius.md))
                    .background(Chief.colors.qrPaper, RoundedCornerShape(Tokens.Radius.md)),
                filterQuality = FilterQuality.None,
            )
            // This gap separates the QR from its link.
            Spacer(Modifier.height(Tokens.Space.s3))
            // Long links are cut at two lines with an ellipsis, while the full link stays in the
            // image's description.
            Text(link, style = centerStyle, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The stand-in painted where the agent's avatar goes before the account exists: the egg's
 * gradient, without motion.
 */
@Composable
private fun AgentSquare(size: Dp) {
    // The square uses the egg's resting radius and a linear gradient from eggDeep to eggOrange,
    // with no animation.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(Motion.Egg.radiusRest))
            .background(Brush.linearGradient(listOf(Chief.colors.eggDeep, Chief.colors.eggOrange))),
    )
}

/** The Call row's cap card: full writable thread, Call-exclusive help above. */
@Composable
fun CapCard.CardLevel.CallLevel(detail: PlaceCard.Detail) {
    // Saveable, so an unsent draft survives recreation.
    val draft = rememberSaveable { mutableStateOf("") }
    // Ask for a new card unless the account is unavailable.
    LaunchedEffect(caps.state) { if (caps.state != CapsState.Unavailable) caps.setNew(Origin.System) }
    // The whole level is padded by s3 inside the modifier it is given.
    Column(modifier.padding(Tokens.Space.s3)) {
        // The pick's line text is quoted here so the reader sees which thread results come back
        // to.
        Text("Give this card to anyone. Their agent calls, speaks through to yours, and whatever it learns comes back to \"${detail.pick.line.text}\". None of it touches your balance here.",
            style = Chief.type.bodySmall.copy(color = Chief.colors.inkSecondary))
        Spacer(Modifier.height(Tokens.Space.s2))
        // Unavailable is tested before Minting; any other state shows the full card.
        when {
            // Unavailable is checked first, so an ended account never reaches the QR or the
            // composer.
            caps.state == CapsState.Unavailable -> ChiefMarginalia("This account ended, and the card went with it. Nothing's coming in.", text = Chief.colors.inkSecondary)
            // While minting, only a note shows; the QR, link and actions wait for a later state.
            caps.state == CapsState.Minting -> ChiefMarginalia("Making your card…", text = Chief.colors.inkSecondary)
            else -> {
                // A system-direction message restates that no money moves, naming the same line
                // text as the help above.
                ChiefMessageBubble(Message(
                    tree = Tree(
                        Block.Text("system", "No money moves on a call card. What leaves your thread is what your agent ships up through it; what comes back lands in \"${detail.pick.line.text}\" when it does.")),
                    direction = MessageDirection.SYSTEM,
                ))
                Spacer(Modifier.height(Tokens.Space.s2))
                EditorialLabel("YOUR CALL CARD")
                Spacer(Modifier.height(Tokens.Space.s1))
                if (p != null) RowPortrait(p) // the contact face
                // No link is passed, so this tile is never clickable; the link is shown as text
                // below instead.
                QRTile(caps.addCode, "Call card")
                // The spacer and link appear only when addLink is non-null, so the layout closes
                // up without them.
                caps.addLink?.let { link ->
                    Spacer(Modifier.height(Tokens.Space.s1))
                    // The link uses numeric type and is cut at two lines.
                    Text(link, style = Chief.type.numeric.copy(color = Chief.colors.inkSecondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The card's action buttons.
                Spacer(Modifier.height(Tokens.Space.s3))
                // this@CallLevel passes the level receiver rather than the inner scope, together
                // with caps.chatId as the thread and "callers" as the move label.
                CapExpandedActions(level = this@CallLevel, thread = caps.chatId, moveLabel = "callers")
                Spacer(Modifier.height(Tokens.Space.s4))
                // The composer below is fixed at Idle and takes no attachments, since its handlers
                // are empty, so only text goes through startCall.
                EditorialLabel("SEND A CALL FROM HERE")
                Spacer(Modifier.height(Tokens.Space.s1))
                // Sends the trimmed draft, then clears it.
                ChiefComposer(draft.value, { draft.value = it },
                    { startCall(draft.value.trim()); draft.value = "" },
                    placeholder = "What should their agent say through to yours?",
                    state = ComposerState.Idle, style = ComposerStyle.Primary,
                    attachments = emptyList(), onAttachments = {}, onCancelAttachment = {})
            }
        }
    }
}

