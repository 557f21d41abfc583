/*
 * Draws the People place in Compose. AccessPlace reads model.page and either renders a subpage
 * (one person, the request rules, or the access you gave) or falls through to the people list
 * inside PlacePage. The view is loaded through model.load(api) on first composition and again on
 * each resume. Rule changes, revokes and space switches are launched on a remembered coroutine
 * scope, and model.changing is checked by id to disable controls while that work runs. Gave stacks
 * caps, grants, the Grant space chooser that hands off to a web page, the space list and
 * BuiltinCaps, which reads machines only once a key kind is chosen.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AccessRule
import ai.selrira.chief.client.places.AccessSpace
import ai.selrira.chief.client.places.AccessView
import ai.selrira.chief.client.places.BuiltinKeyKind
import ai.selrira.chief.client.places.ChiefGrant
import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.LifecycleEventEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.rememberManageTips
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.ManageSwitch
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The People place: the people list, with subpages for one person, the
 * request rules and the access you gave.
 */
@Composable
fun AccessPlace(
  model: AccessModel,
  api: ChiefApi,
  spaces: SpacesModel,
  openSpace: (String?) -> Unit,
  openCard: (String?, String?) -> Unit,
) {
  val scope = rememberCoroutineScope()
  val handler = LocalUriHandler.current
  val tips = rememberManageTips(api)
  // Keyed on api, so the load runs once for each api instance; a new api cancels the running load
  // and starts another.
  LaunchedEffect(api) { model.load(api) }
  // Back from Chief's pages: load again.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { model.load(api) } }
  // A space chosen for a grant opens the access you gave.
  LaunchedEffect(model.space) { if (model.space != null) model.page = PeoplePage.Gave }
  // Null until a load has produced a view; the Person and Gave branches check for it and otherwise
  // fall through to the list.
  val access = model.view?.value
  // Subpages go back to the list.
  val goBack: () -> Unit = { model.page = PeoplePage.List }
  // Kept as a MutableState rather than only a delegated var so that openShareAttempt can write a
  // failure message from its coroutine; shareFailed reads it for the list column.
  val shareState = remember { mutableStateOf<String?>(null) }
  val shareFailed by shareState
  val openShare: () -> Unit = { scope.launch { openShareAttempt(handler, api, shareState) } }
  // Every branch that draws a subpage ends with return, so PlacePage below is skipped; a branch
  // that falls out of the when (a missing person, Gave with no view yet, or List) draws the list
  // instead.
  when (val page = model.page) {
    is PeoplePage.Person -> {
      // If a reload drops the person, this gives null and the list shows, while model.page still
      // holds the Person page.
      val person = access?.people?.firstOrNull { it.id == page.id }
      if (person != null && access != null) {
        PersonPage(model, api, person, access, spaces, tips, goBack)
        return
      }
      // The person is gone: show the list.
    }
    PeoplePage.Rules -> {
      PeopleSubPage(goBack) {
        model.notice?.let { ChatNote(it, NoteTone.INFO) }
        // Rules not loaded yet show as an empty list. Each change is launched on scope, so
        // setAccessRule runs outside composition.
        RulesBody(
          model.rules.orEmpty(),
          model.changing,
        ) { rule, action -> scope.launch { setAccessRule(model, api, rule, action) } }
      }
      return
    }
    PeoplePage.Gave ->
      if (access != null) {
        PeopleSubPage(goBack) {
          model.notice?.let { ChatNote(it, NoteTone.INFO) }
          Gave(
            model = model,
            api = api,
            view = access,
            openCard = openCard,
          )
        }
        return
      }
    PeoplePage.List -> {}
  }
  // Reached for the List page and for any subpage that could not be drawn.
  PlacePage(Place.PEOPLE) {
    ManageColumn { AccessPeopleColumn(tips, model, scope, api, openCard, openShare, shareFailed) }
  }
}

/**
 * Built-in caps: choose a folder or commands, then make a key for one of your
 * machines.
 */
@Composable
private fun BuiltinCaps(api: ChiefApi) {
  val colors = Chief.colors
  val handler = LocalUriHandler.current
  val scope = rememberCoroutineScope()
  // A MutableState handed to openBuiltinAttempt, which can write a failure message into it; it is
  // shown above the web button.
  val failedState = remember { mutableStateOf<String?>(null) }
  val failed by failedState
  // Null means no chip is chosen, and the machine section stays hidden.
  var kind by remember { mutableStateOf<BuiltinKeyKind?>(null) }
  var machines by remember { mutableStateOf<PlaceRead<List<Machine>>?>(null) }
  // Runs on each change of kind. A null kind, or machines already Got, returns at once, so a
  // successful read is kept across chip toggles. A Failed read is tried again on the next change:
  // pick FOLDER and the read fails, then pick SHELL and it reads again; after a success, switching
  // kinds reads nothing.
  LaunchedEffect(kind) {
    if (kind == null || machines is PlaceRead.Got) return@LaunchedEffect
    // Reset so a retry after Failed shows the progress line instead of the old warning.
    machines = null
    // Captured before the call so the catch blocks can still ask whether this effect is active
    // after a failure.
    val context = currentCoroutineContext()
    try {
      machines = placeAttempt { builtinMachines(api) }
    } catch (e: Throwable) {
      // A failure past the boundary still leaves a readable state while the
      // effect is active; the error itself is rethrown.
      try {
        // When Boundary.fails accepts the error and the effect is still active, machines becomes
        // Failed, so the section shows a warning rather than a progress line that never ends. An
        // error from that write is dropped only when Boundary.contains accepts it.
        if (Boundary.fails(e)) {
          try {
            if (context.isActive) {
              machines = PlaceRead.Failed(ChiefError.wentWrong())
            }
          } catch (e1: Throwable) {
            if (!Boundary.contains(e1)) throw e1
          }
        }
        // The caught error always propagates after the state is set.
        throw e
      } catch (e1: CancellationException) {
        if (context.isActive) {
          try {
            machines = PlaceRead.Failed(ChiefError.wentWrong())
          } catch (e2: Throwable) {
            if (!Boundary.contains(e2)) throw e2
          }
        }
        throw e1
      }
    }
  }
  ManageSection("Built-in caps") {
    ChiefText(
      "Let someone read a folder on one of your machines, or run commands there.",
      type = ChiefType.small,
      color = colors.textSecondary,
    )
    ManageChips(
      listOf(
        ManageChip("A folder of your choosing", selected = kind == BuiltinKeyKind.FOLDER) {
          kind = if (kind == BuiltinKeyKind.FOLDER) null else BuiltinKeyKind.FOLDER
        },
        ManageChip("Commands on your machine", selected = kind == BuiltinKeyKind.SHELL) {
          kind = if (kind == BuiltinKeyKind.SHELL) null else BuiltinKeyKind.SHELL
        },
      ),
    )
    // The form gets k, the non-null kind, together with the machines that were read.
    kind?.let { k ->
      when (val known = machines) {
        null -> ChatProgress("Reading your machines…")
        is PlaceRead.Failed -> ChatNote(known.error.message, NoteTone.WARN)
        is PlaceRead.Got ->
          if (known.got.isEmpty()) {
            ManageEmptyLine("No machine of yours runs Chief yet.")
          } else {
            BuiltinKeyForm(api, k, known.got)
          }
      }
    }
    ChiefText(
      "Work on your machines, a connection's folders, and stopping what is on are on the web.",
      type = ChiefType.small,
      color = colors.textSecondary,
    )
    failed?.let { ChatNote(it, NoteTone.WARN) }
    ChiefButton(
      { scope.launch { openBuiltinAttempt(handler, api, failedState) } },
      ButtonKind.QUIET,
      true,
    ) {
      ButtonText("Open on the web")
    }
  }
}

/** "Give access" — choose a space, then hand off to the web page that picks who. */
@Composable
private fun Grant(
  model: AccessModel,
  api: ChiefApi,
  spaces: List<AccessSpace>,
) {
  val colors = Chief.colors
  val handler = LocalUriHandler.current
  Column(
    modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
  ) {
    // Null when model.space is null or names a space that is not in the list; the heading then
    // reads generically, and the notes and button stay hidden.
    val chosen = spaces.firstOrNull { it.id == model.space }
    ChiefText(
      chosen?.let { "Let someone use your Chief in ${it.name}" } ?: "Let someone use your Chief",
      type = ChiefType.subheading,
      color = colors.text,
    )
    if (spaces.isEmpty()) {
      ChiefText(
        "Make a space with the people you work with first; access is given in one.",
        type = ChiefType.small,
        color = colors.textSecondary,
      )
    } else {
      ChiefText(
        "Choose a space to let a collaborator use your Chief.",
        type = ChiefType.small,
        color = colors.textSecondary,
      )
      // A tap sets model.space, and AccessPlace's effect on model.space then moves the page to
      // Gave. Tapping the selected chip keeps it selected; unlike the built-in kind chips, it does
      // not turn off.
      ManageChips(
        spaces.map { space ->
          ManageChip(space.name, selected = space.id == model.space) { model.space = space.id }
        },
      )
    }
    if (chosen != null) {
      ChiefText(
        "Results may be shared in this space. Private logs, secrets and unrelated information stay private. Broad access can start work using your tools and machines; account and permission decisions remain yours.",
        type = ChiefType.small,
        color = colors.textSecondary,
      )
      ChiefText(
        "This grants access to your Chief only. Their permission for you to use their Chief is separate.",
        type = ChiefType.small,
        color = colors.textSecondary,
      )
      ChiefButton(
        { handler.openUri(api.server.url("/sharing/people", listOf("space" to chosen.id)).toString()) },
        ButtonKind.SECONDARY,
        true,
      ) {
        ButtonText("Choose who on Chief's page")
      }
      ChiefText(
        "Chief's page picks the collaborator from the space's members, what they may do and for how long.",
        type = ChiefType.small.at(13f),
        color = colors.textMuted,
      )
    }
  }
}

/**
 * "Access you gave" — caps on your Chief, the grants, a new grant, your spaces
 * and the built-in caps, in one column.
 */
@Composable
private fun Gave(
  model: AccessModel,
  api: ChiefApi,
  view: AccessView,
  openCard: (String?, String?) -> Unit,
) {
  // Revokes and space switches from this column are launched on this scope, so they run outside
  // composition.
  val scope = rememberCoroutineScope()
  val colors = Chief.colors
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
  ) {
    ChiefText(
      "Access you gave",
      type = ChiefType.heading.at(20f),
      color = colors.text,
      modifier = Modifier.semantics { heading() },
    )
    ChiefText(
      "Requests you allowed, and until when",
      type = ChiefType.small,
      color = colors.textSecondary,
    )
    // The count comes from the list size, so an empty list shows 0 beside the heading together
    // with the empty line.
    ManageSection("Caps on your Chief", count = view.caps.size) {
      if (view.caps.isEmpty()) ManageEmptyLine("None yet.") else ManageList(view.caps) { GaveCap(it, colors) }
    }
    ManageSection("Access you gave", count = view.grants.size) {
      if (view.grants.isEmpty()) {
        ManageEmptyLine("None yet.")
      } else {
        // Grants are emitted one by one rather than through ManageList. Each row's revoking flag
        // comes from model.changing holding that grant's id.
        view.grants.forEach { grant ->
          GrantRow(
            grant = grant,
            revoking = grant.id in model.changing,
            onRevoke = { scope.launch { revokeGrant(model, api, grant) } },
            onReview = { openCard(grant.cardId, null) },
          )
        }
      }
    }
    Grant(model, api, view.spaces)
    ManageSection("Your spaces", count = view.spaces.size) {
      if (view.spaces.isEmpty()) {
        ManageEmptyLine("You aren't in a space yet.")
      } else {
        // A space's switch is disabled while its id is in model.changing, so it cannot be flipped
        // again while setCanAsk runs.
        ManageList(view.spaces) { space ->
          SpaceRow(space, space.id !in model.changing) { on ->
            scope.launch { model.setCanAsk(api, space, on) }
          }
        }
      }
    }
    BuiltinCaps(api)
  }
}

/** One grant: who asked, what they may do, until when, and its review and revoke. */
@Composable
internal fun GrantRow(
  grant: ChiefGrant,
  revoking: Boolean,
  onRevoke: () -> Unit,
  onReview: () -> Unit,
) {
  val colors = Chief.colors
  Column(
    modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
  ) {
    // A null email gives an empty suffix, so only the name shows; a null requester reads "A
    // collaborator".
    val suffix = grant.requesterEmail?.let { " ($it)" }.orEmpty()
    ChiefText(
      text = (grant.requester ?: "A collaborator") + suffix,
      type = ChiefType.uiStrong.at(15f),
      color = colors.text,
    )
    // A null audience reads "Shared conversation", and the three parts are joined with middle
    // dots.
    ChiefText(
      text = listOf(grant.scopeWords, grant.resourceWords, grant.audience ?: "Shared conversation").joinToString(" · "),
      type = ChiefType.small,
      color = colors.textSecondary,
    )
    // Connection lines appear only for the "sources.use" action. needsPreparation is checked
    // first, so at most one of the two warnings shows.
    if (grant.action == "sources.use") {
      grant.sources.forEach { source ->
        ChiefText(
          "Connection ${source.keyId} · ${source.accountId}: ${source.operations.joinToString(", ")}",
          type = ChiefType.small,
          color = colors.textSecondary,
        )
      }
      if (grant.needsPreparation) {
        ChatNote(
          "Requested: ${grant.desiredOperations.joinToString(", ")}. Review the request to retry preparation.",
          NoteTone.WARN,
        )
      } else if (!grant.sourcesComplete) {
        ChatNote(
          "The exact connection scope could not be read. Refresh before relying on these details.",
          NoteTone.WARN,
        )
      }
    }
    if (grant.action == "tools.use") {
      // Each rule shows its operation, or its tool when the operation is null, followed by the
      // account id when present. A null toolScope gives no lines.
      grant.toolScope?.rules.orEmpty().forEach { rule ->
        ChiefText(
          listOfNotNull(rule.operation ?: rule.tool, rule.accountId).joinToString(" · "),
          type = ChiefType.small,
          color = colors.textSecondary,
        )
      }
      // Shown only when review is unsupported and the grant is not waiting on preparation.
      if (!grant.reviewSupported && !grant.needsPreparation) {
        ChatNote(
          "Update Chief to review the complete tool permission. You can still revoke access.",
          NoteTone.WARN,
        )
      }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
      // For example, "allowed" shows as "Allowed" with the OK tone.
      StatePill(stateWords(grant.state), toneOf(grant.state))
      untilWords(grant)?.let {
        ChiefText(it, type = ChiefType.small, color = colors.textMuted, modifier = Modifier.padding(top = 2.dp))
      }
    }
    // Both a pending state and a card id are needed; onReview opens that card.
    if (grant.pending && grant.cardId != null) {
      ChiefButton(onReview, ButtonKind.SECONDARY, true) {
        ButtonText("Review request")
      }
    }
    // A trust cap became full computer access: say what revoking takes away.
    if (grant.allowed && grant.capKind == "trust") {
      // Shown only for an allowed grant whose capKind is "trust".
      ChiefText(
        "This became their full computer access. Revoking it takes full computer access away; any other access you gave them stays.",
        type = ChiefType.small,
        color = colors.textMuted,
      )
    }
    // Revoke appears only for allowed grants. While the revoke runs, it is disabled and its label
    // changes.
    if (grant.allowed) {
      ChiefButton(onRevoke, ButtonKind.QUIET, true, enabled = !revoking) {
        ButtonText(if (revoking) "Revoking…" else "Revoke access")
      }
    }
  }
}

/**
 * Only the first character is uppercased, so "pending" becomes "Pending"; an empty state stays
 * empty.
 */
private fun stateWords(state: String): String = state.replaceFirstChar { it.uppercase() }

/**
 * Any state other than these two gets the plain tone.
 */
private fun toneOf(state: String): PillTone =
  when (state) {
    "allowed" -> PillTone.OK
    "pending" -> PillTone.WAITING
    else -> PillTone.PLAIN
  }

/** When the grant ends, if that is known. */
private fun untilWords(grant: ChiefGrant): String? =
  when {
    // The checks run in order: expiresAt wins over boundExpiresAt, and duration is read only when
    // both timestamps are null. A grant that has both timestamps shows "Until" with expiresAt.
    grant.expiresAt != null -> "Until ${ChatTimes.friendly(grant.expiresAt)}"
    grant.boundExpiresAt != null -> "No later than ${ChatTimes.friendly(grant.boundExpiresAt)}"
    // Other durations, or none at all, give null, and GrantRow then shows no text beside the pill.
    grant.duration == "standing" -> "Until you revoke it"
    grant.duration == "once" -> "This request only"
    else -> null
  }

/** A space you are in, with its switch for whether people there can ask your Chief. */
@Composable
private fun SpaceRow(
  place: AccessSpace,
  enabled: Boolean,
  turn: (Boolean) -> Unit,
) {
  // canAsk drives both the subtitle and the switch. A space that cannot be switched gets the
  // open-link subtitle and no switch at all.
  ManageRow(
    title = place.name,
    subtitle = if (!place.switchable) {
      "You came in by an open link, so people here don't ask your Chief."
    } else if (place.canAsk) {
      "People here can ask your Chief."
    } else {
      "People here can't ask your Chief."
    },
    leading = { Glyph(ChiefIcon.SPACE) },
    trailing = if (place.switchable) {
      { ManageSwitch(place.canAsk, "People in ${place.name} can ask your Chief", enabled, turn) }
    } else {
      // With a null trailing slot, the row has no control.
      null
    },
  )
}

/** A request rule, with its pause/resume and delete buttons. */
@Composable
fun RuleRow(
  rule: AccessRule,
  enabled: Boolean,
  change: (String) -> Unit,
) {
  val colors = Chief.colors
  // The subtitle joins the quoted words, the first ten characters of saidAt's string form when
  // saidAt is present, and madeBy when it is not empty.
  ManageRow(
    title = rule.plain,
    subtitle = "\"${rule.words}\"" +
      rule.saidAt?.let { " · ${it.toString().take(10)}" }.orEmpty() +
      (if (rule.madeBy.isNotEmpty()) " · ${rule.madeBy}" else ""),
    leading = { Glyph(ChiefIcon.PEN) },
    lines = {
      ChiefText(
        "Covers ${rule.covers} · Used ${rule.uses} ${if (rule.uses == 1) "time" else "times"}",
        type = ChiefType.small,
        color = colors.textSecondary,
      )
      if (rule.paused) StatePill("Paused", tone = PillTone.PLAIN)
    },
    under = {
      Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
      ) {
        // change receives "resume" for a paused rule and "pause" otherwise; the other button sends
        // "delete". The same enabled flag disables both buttons together.
        ChiefButton(
          { change(if (rule.paused) "resume" else "pause") },
          ButtonKind.SECONDARY,
          true,
          enabled = enabled,
        ) {
          ButtonText(if (rule.paused) "Resume" else "Pause")
        }
        ChiefButton({ change("delete") }, ButtonKind.QUIET, true, enabled = enabled) {
          ButtonText("Delete")
        }
      }
    },
  )
}
