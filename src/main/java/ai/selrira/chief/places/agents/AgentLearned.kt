/*
 * Builds and shows an agent's own memory as a list of forgettable rows. learnedRows turns an
 * AgentLearned read into LearnedRow entries, lessons first and then facts, each with a forget
 * action picked from what the record allows, and removes duplicate keys. LearnedRows starts a load
 * for each agent id through the holder, then shows one of four states: failed, reading, empty or
 * rows. Rows whose keys model.holds hides are filtered out, and a forget action runs inside
 * model.holds.hold and then reloads the holder.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentFeedbackWrite
import ai.selrira.chief.client.places.AgentLearned
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.forgetFact
import ai.selrira.chief.client.places.sendFeedback
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.NoticeWords
import ai.selrira.chief.theme.Notices
import ai.selrira.chief.theme.Tokens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * "What it learned" — the agent's OWN memory: every lesson it learned
 * from your feedback and every fact it holds, in its words, dated, and
 * forgettable one at a time.
 *
 * The loading state is keyed by the agent id: an agent switch shows
 * "Reading what it learned…" until that agent's read lands.
 */

/** The agent's own-memory group caption. */
@Suppress("FunctionNaming")
@Composable
fun OwnMemoryLine() {
  val colors = Chief.colors
  // Icon and caption sit side by side, centred vertically, with a small gap between them.
  androidx.compose.foundation.layout.Row(
    horizontalArrangement = androidx.compose.foundation.layout.Arrangement
      .spacedBy(Tokens.Space.s2),
    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
  ) {
    PlaceIconView(
      PlaceIcon.of(ChiefIcon.MEMORY),
      color = colors.textSecondary,
      size = Tokens.Size.iconSmall,
    )
    // weight(1f) gives the caption the width left over beside the fixed-size icon.
    ChiefText(
      "Its own memory — always on; what it learns lives here",
      ChiefType.small,
      colors.textSecondary,
      modifier = Modifier.weight(1f),
    )
  }
}

/**
 * A grounded lesson is keyed by its handle, and a fact is also keyed by its handle, so both can
 * share one key. For example, a lesson with handle h1 and a fact with handle h1 make a single row.
 * distinctBy keeps the first one, which is the lesson. Lessons without a handle fall back to their
 * own id.
 */
@Suppress("LongMethod")
internal fun learnedRows(learned: AgentLearned): List<LearnedRow> {
  val lessons = learned.lessons.map { lesson ->
    val grounding = lesson.handle
    LearnedRow(
      key = grounding ?: lesson.id,
      words = lesson.lesson,
      line = LearnedWords.line("Learned from your feedback", lesson.answeredAt),
      forget = when {
        // A grounded lesson is forgotten the same way a fact row is: by forgetting the fact behind
        // its handle.
        grounding != null -> { api, _ ->
          api.agentsPlace.forgetFact(grounding)
        }
        // No grounding handle but a live feedback chain: withdraw that
        // feedback at its current revision.
        lesson.feedbackActive -> { api, summary ->
          api.agentsPlace.sendFeedback(
            AgentFeedbackWrite(
              agentId = summary.reference,
              operation = AgentFeedbackWrite.Operation.WITHDRAW,
              feedbackId = lesson.feedbackId,
              expectedRevision = lesson.currentRevision,
              requestId =
                "app-withdraw:${lesson.feedbackId}:${lesson.currentRevision}",
            ),
          )
        }
        else -> null // shown, but nothing to forget it through
      },
    )
  }
  // Null facts yield no fact rows. byPerson picks "You said" or "It noted", and unreadable text
  // gets fallback words instead of an empty title.
  val facts = learned.facts.orEmpty().map { fact ->
    LearnedRow(
      key = fact.handle,
      words = fact.text ?: "Its words could not be read.",
      line = LearnedWords.line(if (fact.byPerson) "You said" else "It noted", fact.at),
      forget = { api, _ -> api.agentsPlace.forgetFact(fact.handle) },
    )
  }
  // Each thing once, by key.
  val rows = (lessons + facts).distinctBy { it.key }
  // After distinctBy the keys are already unique, so this check restates that rule.
  check(ContractKind.POSTCONDITION, rows.map { it.key }.toSet().size == rows.size) {
    "each thing once"
  }
  return rows
}

@Suppress("LongMethod") // the loading/failed/empty/rows arms read as one flow
@Composable
fun LearnedRows(holder: LearnedHolder, model: AgentsModel, api: ChiefApi, agent: AgentSummary) {
  val colors = Chief.colors
  // Keyed on agent.id, the load effect restarts whenever the shown agent changes.
  LaunchedEffect(agent.id) { holder.loadOnce(api, agent) }
  val shown = holder.learned
  when {
    // Failure is tested before the null check, so a failed read shows the retry wording rather
    // than the reading state. The single Unit item puts one line inside the list frame.
    holder.failed -> ManageList(
      items = listOf(Unit),
      row = {
        CardEmptyLine(
          "Its memory can't be read right now. Nothing is lost; try again in a moment.",
        )
      },
    )
    shown == null -> AgentsReading("Reading what it learned…")
    else -> {
      // Rows are rebuilt from the read each time and then filtered by the keys model.holds is
      // hiding.
      val visible = learnedRows(shown).filterNot { model.holds.hides(it.key) }
      // When nothing is visible, factsUnavailable tells an unreadable memory apart from a memory
      // that is truly empty.
      if (visible.isEmpty()) {
        ManageList(
          items = listOf(Unit),
          row = {
            CardEmptyLine(
              if (shown.factsUnavailable) {
                "Its memory can't be read right now. Nothing is lost; try again in a moment."
              } else {
                "Nothing yet. When it answers your feedback with a lesson, " +
                  "the lesson shows here."
              },
            )
          },
        )
      } else {
        ManageList(
          items = visible,
          itemKey = { it.key },
          row = { row ->
            val forget = row.forget
            val statedAs: String = row.words
            val lineWords: String = row.line
            val slot: (@Composable () -> Unit)? = forget?.let { run ->
              {
                // The row's words are captured in the refusal text, so a failure notice can name
                // the thing that was not forgotten.
                ChiefButton(
                  onClick = {
                    val refusal = LearnedWords.forgot(statedAs)
                    model.holds.hold(refusal, listOf(row.key)) { _ ->
                      val forgotten = placeAttempt { run(api, agent) }
                      // A failed forget only raises a notice; the reload below still runs.
                      if (forgotten is PlaceRead.Failed) {
                        Notices.say(NoticeWords.notDone(refusal))
                      }
                      // Re-read either way so the list matches the place.
                      holder.load(api, agent)
                    }
                  },
                  kind = ButtonKind.QUIET,
                  true,
                ) {
                  AgentLearnedForgetButton()
                }
              }
            }
            ManageRow(
              title = statedAs,
              subtitle = lineWords,
              trailing = slot,
              titleStyle = ChiefType.ui,
              titleLines = 1,
            )
          },
        )
      }
      // The more flag only adds this caption; the row count itself is not checked here.
      if (shown.more) {
        ChiefText("Showing its newest 50.", ChiefType.small, colors.textMuted)
      }
    }
  }
}
