/*
 * Shows each public cap as a page row with its address, label and state and a link glyph, with
 * copy and share actions up front and, in the overflow, one entry that chooses the cap by id and
 * one that opens its about view.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

        /**
         * A cap with no address gets no kicker. The description repeats the title after the crew
         * name, as "Public. Add to <crew>. <title>". "Make it private" only passes the item's id
         * to model.choose.
         */
        ManageList(publicCaps) { item ->
            PageRow(
                kicker = item.address?.toString(),
                title = CapsLabels.title(item),
                state = CapsLabels.state(item),
                description = "Public. Add to ${item.crewName}. ${CapsLabels.title(item)}",
                meta = {
                    Glyph(ChiefIcon.LINK, size = 32.dp)
                },
                actions = listOf(
                    MenuAction("Copy", onClick = { model.copyAddress(item) }),
                    MenuAction("Share", onClick = { model.share(item) }),
                ),
                overflow = listOf(
                    MenuAction("Make it private", onClick = { model.choose(item.id) }),
                    MenuAction("About this cap...", onClick = { openAboutCap(model.open, item) }),
                ),
            )
        }
