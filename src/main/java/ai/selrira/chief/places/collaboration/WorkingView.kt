package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageLink
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The ways the working page can be shown: the list, and the drawn views. */
enum class WorkingView(val raw: String, val title: String) {
    LIST("list", "List"),
    DIARY("diary", "Diary"),
    TIMETABLE("timetable", "Timetable"),
    RIVER("river", "River");

    companion object {
        /** The view a word names ("list", "diary", "timetable", "river"), or null. */
        fun of(word: String?): WorkingView? = entries.firstOrNull { it.raw == word }
    }
}

/** What to do once the board has narrowed to a space: open its settings, or read its older work. */
enum class WhenNarrowed { SETTINGS, OLDER }

/** The working page's chosen view, remembered across launches. */
@Composable
fun rememberWorkingView(): WorkingViewChoice {
    val context = LocalContext.current.applicationContext
    return remember(context) { WorkingViewChoice(context) }
}

/**
 * The view switch. The drawn views are pages this app does not host, so the list is always what
 * is drawn: a chosen drawn view says so, with the way back to the list.
 */
@Composable
fun WorkingSwitch(views: WorkingViewChoice) {
    val chosen = views.view
    if (chosen == WorkingView.LIST) return
    LaunchedEffect(chosen) {
        if (views.off == null) views.unavailable("The ${chosen.title} view isn't drawn in the app.")
    }
    Row(
        Modifier.testTag("working-switch"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefText(views.off ?: chosen.title, ChiefType.small, Chief.colors.textMuted, maxLines = 1)
        ManageLink("List") { views.choose(WorkingView.LIST) }
    }
}
