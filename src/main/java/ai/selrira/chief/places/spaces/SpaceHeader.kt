package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardInProgress
import ai.selrira.chief.client.places.SpaceBringIn
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.places.chat.ChatHeader
import ai.selrira.chief.places.chat.hereWords
import ai.selrira.chief.places.collaboration.SpaceBoardSwitch
import ai.selrira.chief.places.collaboration.SpaceSide
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A space's header: its name and where in it you are, who is here or who is being brought in,
 * whom you are here as, the switch to its Work board, and the ⋯ [more] menu.
 */
@Composable
fun SpaceHeader(
    title: String,
    subtitle: String,
    hostedLine: String?,
    arrival: SpaceBringIn?,
    people: SpacePeople?,
    inProgress: BoardInProgress?,
    page: SpacePage,
    back: () -> Unit,
    openPeople: () -> Unit,
    openBoard: () -> Unit,
    chooseAs: () -> Unit,
    more: @Composable () -> Unit,
) {
    // Memory ignores an arrival, so members then come from who is here.
    val memory = page == SpacePage.MEMORY
    val members = arrival?.takeIf { !memory }?.let(::arrivalWords)
        ?: people?.let { hereWords(it.people.size, it.primaryAgentCount) }
    ChatHeader(
        title = title,
        subtitle = subtitle,
        detail = members,
        status = null,
        faces = if (arrival != null && !memory) emptyList() else people?.people?.map { it.face }.orEmpty(),
        back = back,
        onOpen = openPeople,
        openLabel = "People & agents in $title",
        extra = {
            Column {
                hostedLine?.let { HostedLine(it, chooseAs) }
                SpaceBoardSwitch(
                    shown = if (memory) SpaceSide.MEMORY else SpaceSide.CHAT,
                    progress = inProgress,
                    chat = {},
                    board = openBoard,
                    modifier = Modifier.padding(horizontal = Tokens.Space.s4).padding(bottom = Tokens.Space.s2),
                )
            }
        },
        more = more,
    )
}
