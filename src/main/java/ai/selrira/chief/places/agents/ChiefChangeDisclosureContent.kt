/*
 * Renders the details sheet body from MutableState holders that the caller owns, so a change to
 * any of them redraws this content. The routing part shows one of four things: a read failure, a
 * loading line, an empty hint, or one row per preference. Each row's button launches
 * applyRoutingPreference in the given scope. The cloud part appears only for an offered panel; it
 * calls loadCloudIfMissing and offers a session menu whose choice launches saveCloudSession. The
 * buttons and the menu are disabled while busy is true.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CloudPanel
import ai.selrira.chief.client.places.RoutingPreference
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The details sheet's body: the routing preferences, then, when the cloud panel offers it,
 * the local session that unfinished cloud work continues in.
 */
class ChiefChangeDisclosureContent(
    private val colors: Palette,
    private val model: AgentsModel,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val routing: MutableState<List<RoutingPreference>?>,
    private val routingFailure: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<String?>,
    private val cloud: MutableState<CloudPanel?>,
    private val failure: MutableState<String?>,
) {
  @Composable
  operator fun invoke(agentsDisclosure: ColumnScope) {
    ChiefText(
        text =
            "Pin specific projects to a preferred computer. Otherwise " +
                "Chief picks whichever computer is online.",
        style = ChiefType.small,
        color = colors.textSecondary,
    )
    val preferences = routing.value
    val readFailure = routingFailure.value
    // The branch order matters: a failure shows only while no list has arrived, so a stale failure
    // never hides preferences that later loaded.
    when {
      preferences == null && readFailure != null ->
          ChiefText(text = readFailure, style = ChiefType.small, color = colors.textSecondary)
      // A null list with no failure means the read is still in flight.
      preferences == null -> AgentsReading("Reading where your work goes…")
      preferences.isEmpty() ->
          ChiefText(
              text =
                  "No rules yet. Tell your Chief, \"Always run this project on " + "my desktop\".",
              style = ChiefType.small,
              color = colors.textMuted,
          )
      else ->
          preferences.forEach { preference ->
            val computers = computerNames(model)
            // A device id that is missing from the current names map gets fallback words, so the
            // raw id is never shown.
            val where = computers[preference.deviceId] ?: "a computer no longer listed"
            ChiefText(
                text = RoutingPreference.words(preference, where),
                style = ChiefType.compact,
                color = colors.text,
            )
            // The click hands this preference and the busy, said and routing states to
            // applyRoutingPreference. Every row's button reads the same busy flag, so all of them
            // disable together.
            ChiefButton(
                { scope.launch { applyRoutingPreference(busy, said, api, preference, routing) } },
                ButtonKind.SECONDARY,
                true,
                enabled = !busy.value,
            ) {
              Text("Let your Chief pick")
            }
          }
    }
    // Folds the null check and the offered check into one nullable value. An absent panel and a
    // panel that is not offered both skip the whole section.
    val cloudPanel = cloud.value.takeIf { c -> c != null && CloudWords.offered(c) }
    if (cloudPanel != null) {
      // The cloud and failure states go to loadCloudIfMissing under a Unit key.
      LaunchedEffect(Unit) { loadCloudIfMissing(cloud, failure, api) }
      ChiefText(
          text = "Local session for unfinished work",
          style = ChiefType.compact,
          color = colors.text,
          modifier = Modifier.padding(top = Tokens.Space.s2),
      )
      ChiefText(
          text =
              "Optional: choose an existing session from your sessions to continue unfinished " +
                  "cloud work when your computer returns.",
          style = ChiefType.small,
          color = colors.textSecondary,
      )
      val nativeSessions = cloudPanel.nativeSessions
      when {
        // As with routing, the failure text shows only while the session list is still null.
        nativeSessions == null && failure.value != null ->
            ChiefText(text = failure.value!!, style = ChiefType.small, color = colors.textSecondary)
        nativeSessions == null -> AgentsReading("Reading your sessions…")
        else -> {
          val current = cloudPanel.nativeSession
          // The current session stays choosable even when the list no longer names it.
          val choices =
              buildList {
                // Choosing this entry passes null to saveCloudSession.
                add("No session" to null)
                // For example, with current "s7" and the list [("s1", "Desk")], the choices are No
                // session, then s7 labelled by its own id, then Desk.
                if (current != null && nativeSessions.none { it.first == current })
                    add(current to current)
                // The list holds (id, label) pairs, which are flipped because each menu option is
                // label to value.
                nativeSessions.forEach { (id, label) -> add(label to id) }
              }
          // The selection matches an option value, or the "No session" entry when current is null.
          AgentsMenuChoice(
              "Continue unfinished work in",
              options = choices,
              selection = current,
              enabled = !busy.value,
              choose = { chosen ->
                scope.launch { saveCloudSession(busy, said, api, chosen, failure, cloud) }
              },
          )
        }
      }
    }
  }
}
