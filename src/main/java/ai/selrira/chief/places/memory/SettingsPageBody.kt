package ai.selrira.chief.places.memory

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading

/**
 * The body of the projects settings page: a back button, the page
 * heading, the folders note and the set-aside list.
 */
@Composable
internal fun ColumnScope.SettingsPageBody(model: ProjectsModel, colors: Palette) {
    // Children stack in this call order, which sets the page's top-to-bottom layout.
    MemoryBackButton("Projects") { model.back() }
    // Heading semantics let screen readers jump straight to the page title.
    ChiefText(
        text = "Settings for your projects",
        style = ChiefType.title,
        color = colors.text,
        modifier = Modifier.semantics { heading() },
    )

    // The folders note sits above the set-aside list.
    FoldersNote(model = model)
    SetAside(model = model)

    // Keeps free room below the last control on the page.
    Box(Modifier.height(FLASH_ROOM))
}
