package ai.selrira.chief.places.stream

import ai.selrira.chief.client.places.StreamEvent
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.shell.RowOrgMark
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The actor's face, the subject's square. A person gets their own face, with the
// agent's mark on it when an agent acted; with no person, the agent's square stands alone.

@Composable
fun StreamAvatars(person: FacePerson?, glyph: StreamAgentGlyph?, backdrop: Color) {
    // The person's box is fixed at 44 by 40, so rows with and without an agent mark line up. The
    // agent-only box sets just the width and takes its height from the square.
    if (person != null) Box(Modifier.width(44.dp).height(40.dp), contentAlignment = Alignment.Companion.TopStart) {
        // The else branch casts to Icon because Halo is tested first, and the when below shows
        // these are the only two cases.
        if (glyph == null) PersonAvatar(person.name, person.picture, person.isYou, Size.avatar, address = person.address)
        else AgentFace(if (glyph is StreamAgentGlyph.Halo) AgentMark.Halo else AgentMark.Icon((glyph as StreamAgentGlyph.Icon).icon), person, Size.avatar, backdrop)
    }
    else Box(Modifier.width(44.dp), contentAlignment = Alignment.Companion.TopStart) { StreamAgentSquare(glyph ?: StreamAgentGlyph.Icon(ChiefIcon.AGENT), Size.avatar) }
}

/** An agent drawn as a square: its icon, or Chief's halo, on the surface inside a
 *  strong border. Below 30dp the corners and the mark shrink with it. */
@Composable
fun StreamAgentSquare(glyph: StreamAgentGlyph, side: Dp) {
    val colors = Chief.colors
    // 30dp is the cut-off. At 24dp the corner is 7, the icon 13 and the halo 15; from 30dp up they
    // are 9, 17 and 20.
    val small = side < 30.dp
    val corner = if (small) 7.dp else 9.dp
    Box(Modifier.size(side).background(colors.surface, RoundedCornerShape(corner)).border(Border.strong, colors.lineStrong, RoundedCornerShape(corner)), contentAlignment = Alignment.Companion.Center) {
        when (glyph) {
            is StreamAgentGlyph.Icon -> PlaceIconView(PlaceIcon.of(glyph.icon), colors.text, if (small) 13.dp else 17.dp)
            StreamAgentGlyph.Halo    -> HaloMark(if (small) 15.dp else 20.dp)
        }
    }
}

/**
 * Chooses the faces for one event: the actor's face with any agent mark, or a square for the
 * subject when no person acted.
 */
@Composable
fun StreamEventAvatars(event: StreamEvent, viewer: StreamViewer?, backdrop: Color) {
    val agent = event.agent?.let { glyph(it.title) }
    val person = event.person
    // The checks run in order, so a "core" event shows the agent icon even when it has a key or a
    // space.
    if (person == null) {
        // No person: the square names what the event is about.
        val icon = if (event.source == "core") ChiefIcon.AGENT
            else if (event.key != null) ChiefIcon.KEY
            else if (event.space != null) ChiefIcon.SPACE
            else ChiefIcon.CAP
        // If an agent acted, its glyph replaces the subject icon.
        StreamAvatars(null, agent ?: StreamAgentGlyph.Icon(icon), backdrop)
        return
    }
    // The viewer's own face comes from the shell account first. Without one, it falls back to the
    // viewer's name or the person's title, with no picture and marked as you.
    val face = if (StreamWords.isViewer(person, viewer)) {
        // the signed-in account's own face
        LocalShellAccount.current?.person?.face
            ?: FacePerson(viewer?.name ?: person.title, null, true)
    } else {
        // A picture from LocalPeople is used only for an id it knows. If it gives no picture, the
        // event's own picture is used.
        FacePerson(person.title, LocalPeople.current?.let { if (it.knows(person.id)) it else null }
            ?.picture(person.id) ?: person.picture)
    }
    // With no agent this draws a plain person avatar.
    StreamAvatars(face, agent, backdrop)
}

/** A tinted note with its icon and, when given, one action button. */
@Composable
fun StreamNote(message: String, tone: StreamNoteTone, actionTitle: String? = null, onAction: (() -> Unit)? = null) {
    pre(message.isNotEmpty()) { "a note says something" }
    // A button title and a handler come together or not at all.
    pre((actionTitle == null) == (onAction == null)) { "an action says what it does" }
    val colors = Chief.colors
    val (ink, wash) = when (tone) {
        StreamNoteTone.INFO  -> colors.info to colors.infoSoft
        StreamNoteTone.BAD   -> colors.danger to colors.dangerSoft
        StreamNoteTone.QUIET -> colors.textSecondary to colors.subtle
    }
    Row(
        Modifier.fillMaxWidth().background(wash, RoundedCornerShape(Radius.md)).padding(horizontal = Space.s4, vertical = Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Space.s3), verticalAlignment = Alignment.Companion.Top,
    ) {
        PlaceIconView(PlaceIcon.of(if (tone == StreamNoteTone.BAD) ChiefIcon.ALERT else ChiefIcon.INFO), ink, 18.dp, Modifier.padding(top = 1.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.Companion.Start) {
            ChiefText(message, ChiefType.small, colors.text)
            // Both are tested so each is non-null inside. By the pre above, they are never half
            // set.
            if (actionTitle != null && onAction != null)
                ChiefButton(onAction, ButtonKind.SECONDARY, content = { ButtonText(actionTitle) })
        }
    }
}

/** Chief's own agent wears the halo; every other agent the plain agent icon. */
fun glyph(title: String): StreamAgentGlyph = if (title.lowercase() == "chief") StreamAgentGlyph.Halo else StreamAgentGlyph.Icon(ChiefIcon.AGENT)

// --- a stream row ----------------------------------------------------------------

/** Leading faces, the sentence as title, the detail as subtitle, the outcome pill
 *  and the time; a chosen row is shaded and marked selected. */
@Composable
fun StreamEventRow(event: StreamEvent, viewer: StreamViewer?, chosen: Boolean, open: () -> Unit) {
    val colors = Chief.colors
    val (word, tone) = StreamWords.outcome(event)
    // Shows the formatted date when there is one, otherwise the raw at text.
    val time = event.date?.let(StreamWords::time) ?: event.at
    val detail = StreamWords.detail(event)
    val sentence = StreamWords.sentence(event, viewer)
    // The joined parts are the sentence a screen reader reads for the row.
    ManageRow(
        title = sentence,
        subtitle = detail,
        modifier = (if (chosen) Modifier.background(colors.subtle) else Modifier).semantics { selected = chosen },
        leading = {
            // The faces sit on the row's own background.
            StreamEventAvatars(event, viewer, if (chosen) colors.subtle else colors.surface)
        },
        // The outcome pill over the time, at the row's end.
        trailing = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                StatePill(word, tone)
                ChiefText(time, ChiefType.mono.at(12f), colors.textMuted)
            }
        },
        titleLead = event.org?.takeIf { it.mark != null }?.let { { RowOrgMark(it) } },
        described = listOfNotNull(sentence, detail, time, word).joinToString(". "),
        onClick = open,
    )
}

/** One chip per filter, selected when it is the feed's, plus a chip that clears
 *  the narrowed scope while there is one. */
@Composable
fun StreamChips(feed: StreamFeed) {
    // Exactly one chip is selected, the one equal to the feed's chip. Tapping a chip makes it the
    // feed's chip.
    val chips = StreamChip.entries.map { chip ->
        ManageChip(chip.title, selected = feed.chip == chip, described = chip.spoken,
            onClick = { feed.chip = chip })
    }
    // This chip exists only while a scope is set. Tapping it narrows to null, which removes the
    // chip.
    val remove = feed.scope?.let { scope ->
        ManageChip(scope.label, icon = ChiefIcon.CLOSE, described = "Showing ${scope.label.lowercase()}. Show everyone again",
            onClick = { feed.narrow(null) })
    }
    // The clearing chip always comes after the filter chips.
    ManageChips(chips + listOfNotNull(remove))
}
