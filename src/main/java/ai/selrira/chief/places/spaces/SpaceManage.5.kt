package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.localOpenPlace
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.UndoSnackbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun SpaceManageView(chat: ChatModel, space: String, back: () -> Unit) {
    val c = Chief.colors
    val spaces = chat.spaces
    val openPlace = localOpenPlace.current
    var newTalk by remember { mutableStateOf(false) }
    // Keyed on space, so an open sheet is dropped when the space changes. newTalk above is not
    // keyed and carries over.
    var sheet by remember(space) { mutableStateOf<ManageSheet?>(null) }
    // MANAGE is the main page; the security pages replace the whole surface, and back
    // from them returns within the space rather than out of it.
    var page by remember(space) { mutableStateOf(ManagePage.MANAGE) }
    // The draft focus lives here, above the security pages: the security screen reads
    // and writes it, and the draft screen clears it.
    var draftFocus by remember(space) { mutableStateOf("") }
    val epoch = spaces.projectEpoch
    // Keyed on space and the project epoch: the loads rerun when the space changes or the epoch
    // moves, and a rerun cancels a run still in progress.
    LaunchedEffect(space, epoch) {
        // The space's detail loads first; the reads below follow it.
        spaces.loadSpace(space)
        // The filing loads only when the space has a filing id and its detail is marked inSpace.
        FilingIds.space(space)?.let { filingId ->
            if (spaces.details[space]?.inSpace == true) spaces.filing.loadSpace(filingId)
        }
        // Not tied to the space. It reruns with every space or epoch change.
        spaces.loadLiveCaps()
        spaces.loadMemory(space)
        // Whether the space already has a share link.
        spaces.loadShareLink(space)
    }
    when (page) {
        ManagePage.SECURITY -> {
            // Each BackHandler is composed only inside its page's branch, so only the visible page
            // handles system back.
            BackHandler { page = ManagePage.MANAGE }
            SpaceSecurityScreen(
                model = spaces,
                space = space,
                focus = draftFocus,
                onFocusChange = { draftFocus = it },
                onBack = { page = ManagePage.MANAGE },
                onOpenSettings = { page = ManagePage.SECURITY_SETTINGS },
                onOpenDraft = { page = ManagePage.SECURITY_DRAFT },
                onOpenDissolve = { sheet = ManageSheet.DELETE },
            )
        }
        ManagePage.SECURITY_SETTINGS -> {
            BackHandler { page = ManagePage.SECURITY }
            SpaceSettingsScreen(
                model = spaces,
                space = space,
                onBack = { page = ManagePage.SECURITY },
            )
        }
        ManagePage.SECURITY_DRAFT -> {
            BackHandler { page = ManagePage.SECURITY }
            SpaceSecurityDraftScreen(
                model = spaces,
                space = space,
                onBack = { page = ManagePage.MANAGE },
                onDisposeFocus = { draftFocus = "" },
                onOpenSettings = { page = ManagePage.SECURITY_SETTINGS },
            )
        }
        ManagePage.MANAGE -> {
            // Null until loadSpace fills it in. Read on every recomposition, so the cards follow
            // later loads.
            val detail = spaces.details[space]
            Box(
                Modifier
                    .fillMaxSize()
                    .background(c.bg),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .imePadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Stays false until the detail has loaded.
                    val waits = detail != null && waitsOnYou(spaces, space, detail)
                    Header(chat, space, waits, back)
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = Tokens.Space.s4,
                                top = Tokens.Space.s5,
                                end = Tokens.Space.s4,
                                bottom = Tokens.Space.s9,
                            ),
                        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        val manageState = spaces.manageState
                        // Order matters: a loaded detail wins over a failed state, so a failed
                        // reload still shows the cards it already has. The warning shows only when
                        // no detail exists.
                        when {
                            detail != null -> Cards(
                                chat,
                                space,
                                detail,
                                { sheet = it },
                                { page = ManagePage.SECURITY },
                            )
                            manageState is SpacesModel.LoadState.Failed -> ChatNote(
                                "This space can't load right now. ${manageState.words}",
                                NoteTone.WARN,
                                "Try again",
                            ) { spaces.reloadSpace(space) }
                            else -> ChatProgress("Reading the space…")
                        }
                    }
                }
                // Placed after the column inside the Box, so the snackbar draws over the scrolling
                // content at the bottom.
                UndoSnackbar(spaces.holds, Modifier.align(Alignment.BottomCenter))
            }
            // Sheets are drawn only on the main page and only once the detail has loaded. A sheet
            // chosen from a security page appears after returning here.
            detail?.let { d ->
                sheet?.let { s ->
                    Sheet(
                        chat,
                        space,
                        d,
                        s,
                        { newTalk = true },
                        { sheet = it },
                        { sheet = null },
                    )
                }
            }
            // Drawn last, so this sheet sits above any manage sheet. It does not wait for the
            // detail.
            if (newTalk) {
                NewDiscussionSheet(
                    model = chat,
                    space = space,
                    onPlace = { openPlace(Place.Chat) },
                    onClose = { newTalk = false },
                )
            }
        }
    }
}
