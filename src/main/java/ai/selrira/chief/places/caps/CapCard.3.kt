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


/**
 * A QR tile on the contact-card surfaces. When it carries a link, the tile is a button:
 * one tap opens the QR full screen with the link beneath it.
 */
@Composable
fun QRTile(
    png: ByteArray,
    label: String,
    link: String? = null,
    size: Dp = QR_SIZE,
) {
    // Preconditions: a label for screen readers, and a non-empty link when one is given.
    pre(label.isNotEmpty()) { "QR must carry a label for screen readers" }
    pre(link == null || link.isNotEmpty()) { "link is non-empty when present" }

    // Decoding reruns only when a different array arrives; ByteArray keys compare by reference, so
    // a new array with equal bytes decodes again. Bytes that don't decode give null, and the tile
    // then draws only its paper background.
    val image = remember(png) { BitmapFactory.decodeByteArray(png, 0, png.size)?.asImageBitmap() }
    // Saveable, so an open full-screen QR stays open across activity recreation.
    var full by rememberSaveable { mutableStateOf(false) }
    // Both are needed: a tile with a link but an undecodable image stays a plain, unclickable
    // tile.
    val interactive = link != null && image != null

    // `FilterQuality.None` keeps the downsampled QR crisp on its paper-colored tile.
    // Without a link or a decodable image → no click; otherwise a tap opens the full screen.
    val shape = RoundedCornerShape(Tokens.Radius.sm)
    Box(
        Modifier.size(size)
            .clip(shape)
            .background(Chief.colors.qrPaper, shape)
            .then(if (interactive) Modifier.clickable(onClick = { full = true },
                role = Role.Button, onClickLabel = "Show the code full screen") else Modifier)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Null here because the Box's semantics already carry the label, so it is announced only
        // once.
        if (image != null) Image(image, contentDescription = null, Modifier.fillMaxSize().padding(Tokens.Space.s3),
            contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
    }
    // Closing resets `full`; if the image or link later goes null, the overlay disappears even
    // while `full` is still true.
    if (full && image != null && link != null) QRFullScreen(image, link) { full = false }
}

/**
 * The avatar that leads the caps row. Agent-origin caps show the agent square; person caps
 * show the person's face. The viewer's own face comes from the shell account; anyone else's
 * picture is resolved through `LocalPeople.picture(person.id)` first, then the event's own,
 * because the `UseParty` carried on the event may lack the image.
 */
@Composable
fun CapsAvatars(event: UseEvent, viewerName: String?) {
    val person = event.person
    if (person == null) {
        // Agent-origin cap — the agent's avatar leads.
        AgentSquare(Tokens.Size.avatar)
        return
    }
    // The match is by case-insensitive title, not id; a null viewer name never matches, so no one
    // is treated as the viewer.
    val isYou = viewerName != null && person.title.equals(viewerName, ignoreCase = true)
    // Falls through to the people lookup when there is no shell account or it has no person.
    val shellFace = if (isYou) LocalShellAccount.current?.person?.face else null
    val face = shellFace ?: run {
        val people = LocalPeople.current
        // `picture` is called only for ids that `LocalPeople` knows. Both an unknown id and a null
        // result fall back to the event's own picture.
        val picture = people?.takeIf { it.knows(person.id) }?.picture(person.id) ?: person.picture
        FacePerson(name = person.title, picture = picture, isYou = isYou)
    }

    // With no agent on the event the plain person avatar is shown; otherwise the person's face is
    // drawn inside the agent mark.
    if (event.agent == null) {
        PersonAvatar(face.name, face.picture, face.isYou, Tokens.Size.avatar, address = face.address)
    } else {
        AgentFace(AgentMark.Icon(ChiefIcon.AGENT), face, Tokens.Size.avatar, Chief.colors.bg)
    }
}

/**
 * The copy-link button: secondary treatment, the link itself on the clipboard. After a copy it
 * reads "Copied" for two seconds.
 */
@Composable
fun CopyButton(link: String?, modifier: Modifier) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on `copied`, so the two-second reset starts when it turns true. A second tap while it
    // reads "Copied" leaves the key unchanged and doesn't restart the timer.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }
    ChiefButton(
        {
            // The button is already disabled when `link` is null; this return keeps the clipboard
            // untouched if a click still arrives.
            val text = link ?: return@ChiefButton
            clipboard.setText(AnnotatedString(text))
            copied = true
        },
        ButtonKind.SECONDARY,
        true,
        true,
        link != null,
        modifier,
    ) {
        ChiefIconView(
            if (copied) ChiefIcon.CHECK else ChiefIcon.COPY,
            LocalContentColor.current,
            Tokens.Size.iconSmall,
        )
        ButtonText(if (copied) "Copied" else "Copy link")
    }
}
