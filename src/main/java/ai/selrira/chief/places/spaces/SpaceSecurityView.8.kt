package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Settings screen that lays out every security control for one space.
@Composable
fun SpaceSettingsScreen(model: SpacesModel, space: String, back: () -> Unit) {
  // The space name keys the views and viewProblems maps, so an empty one is refused up front.
  pre(space.isNotEmpty()) { "space must not be empty" }
  val c = Chief.colors
  val security = model.security
  // Keyed on space, so loading reruns when the space changes but not on every recomposition.
  LaunchedEffect(space) { security.load(space) }
  // System back clears the notice just as the header's back does, so a note does not carry over to
  // the previous screen.
  BackHandler {
    security.clearNotice()
    back()
  }
  val view = security.views[space]
  Column(Modifier.fillMaxWidth()) {
    SpaceScreenHeader(
      title = "Every setting",
      leading = "Back to Security",
      onLeading = {
        security.clearNotice()
        back()
      },
    )
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
        .padding(horizontal = Space.s4, vertical = 18.dp),
      verticalArrangement = Arrangement.spacedBy(Space.s5),
    ) {
      ChiefText(
        "Each one changes when you flip it. It only affects your own Chief, apart from who gets in.",
        ChiefType.small.at(13.5f),
        c.textSecondary,
      )
      // The note shows whether or not a view has loaded; Done dismisses it.
      security.note?.let { text ->
        ChatNote(text = text, actionLabel = "Done", onAction = { security.clearNotice() })
      }
      if (view == null) {
        val verror = security.viewProblems[space]
        // A load error shows only while no view exists. Try again removes it first, so the
        // progress line replaces the warning while the reload runs.
        if (verror != null) {
          ChatNote(
            text = verror,
            tone = NoteTone.WARN,
            actionLabel = "Try again",
            onAction = {
              security.viewProblems.remove(space)
              model.launch { security.load(space) }
            },
          )
        } else ChatProgress("Reading your settings…")
      } else {
        // The unapplied card shows only when view.unapplied is set, and sits above every other
        // card.
        val chip = view.unapplied
        if (chip != null) SecurityUnappliedCard(model, space, chip)
        RightNowCard(security, view, space)
        for (group in view.groups) SettingsGroup(model, space, group)
        PanelSection(view.panel, view.givenToYou)
        TryIt(model, space)
        // Rules that hold in every space, listed without a switch.
        if (view.always.isNotEmpty()) {
          Column(
            Modifier.fillMaxWidth().chiefCard(c).padding(Space.s4),
          ) {
            SecurityList("True in every space, no switch", view.always, SecurityTone.CAN)
          }
        }
      }
    }
  }
}
