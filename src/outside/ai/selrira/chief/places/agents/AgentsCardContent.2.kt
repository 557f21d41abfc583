/*
 * Renders one section of an agent setup review as a card: a header row with the title and at most
 * one action, then the earlier value, the section text and controls specific to the section id.
 * All mutable state lives in MutableState holders supplied by the caller, so writes here recompose
 * the caller's screen. Button actions launch coroutines on the given scope that pass the shown
 * review and these holders to top-level helpers. Every action button except the menu items is
 * disabled while busyState is true.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no state of its own beyond its constructor values. Content must be called from inside a
 * Column, since it is a ColumnScope extension.
 */
internal class AgentsCardContent(
	private val byPart: Map<String, AgentSetupReview.Presented>,
	private val section: AgentSetupReview.Section,
	private val colors: Palette,
	private val decision: AgentSetupReview.Decision?,
	private val shown: AgentSetupReview,
	private val canEdit: Boolean,
	private val scope: CoroutineScope,
	private val api: ChiefApi,
	private val browser: SetupBrowser,
	private val busyState: MutableState<Boolean>,
	private val reviewState: MutableState<AgentSetupReview?>,
	private val problemState: MutableState<String?>,
	private val fullAccessConfirmedState: MutableState<Boolean>,
	private val editTextState: MutableState<String>,
	private val editingState: MutableState<Editing?>,
	private val availableCapsState: MutableState<List<AgentSetupReview.Cap>?>,
	private val selectedCapsState: MutableState<Set<String>?>,
	private val choosingCapsState: MutableState<Boolean>,
) {
	@Composable
	fun ColumnScope.Content() {
		Row(
			Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.CenterVertically,
		) {
			ChiefText(section.title, ChiefType.uiStrong, colors.text)
			// "names" and "accounts" have their own editors; other sections match an editor by part
			val edit = when (section.id) {
				"names" -> Edit.NAME
				"accounts" -> Edit.MAILBOX
				else -> Edit.entries.firstOrNull { it.part == section.id }
			}
			// The public web toggle wins over any Edit entry that could match this section, so
			// that section never gets a Change button.
			if (section.id == "publicWeb" && canEdit) {
				// Only a JSON boolean true counts as on; a missing or non-boolean field shows
				// "Turn on".
				val on = shown.fields["publicWeb"].bool == true
				ChiefButton(
					{
						scope.launch {
							setPublicWeb(shown, on, busyState, reviewState, problemState, api, fullAccessConfirmedState)
						}
					},
					ButtonKind.QUIET,
					true,
					enabled = !busyState.value,
				) {
					Text(if (on) "Turn off" else "Turn on")
				}
			} else if (edit != null && canEdit) {
				ChiefButton(
					{
						// Seeds the editor text. CADENCE always starts from "keep". List parts are
						// joined one entry per line, so ["a.com","b.com"] becomes "a.com\nb.com",
						// and non-string entries are dropped. Other parts use the string value, or
						// empty text when the field is absent.
						editTextState.value = when (edit) {
							Edit.CADENCE -> "keep"
							Edit.PUBLIC_SEARCHES, Edit.PUBLIC_PAGES ->
								(shown.fields[edit.part].array ?: emptyList())
									.mapNotNull { it.string }
									.joinToString("\n")
							else -> shown.fields[edit.part].string ?: ""
						}
						// Stores the review the edit started from alongside the chosen editor.
						editingState.value = Editing(edit, shown)
					},
					ButtonKind.QUIET,
					true,
					enabled = !busyState.value,
				) {
					Text("Change ${section.title}")
				}
			} else if (section.mark == "chief") {
				// Shown only when neither the toggle nor an edit button applies.
				ChiefText("Chief chose", ChiefType.small, colors.textMuted)
			}
		}
		// The byPart map is keyed by section id; no "Now:" line appears without an entry or with a
		// null earlier value.
		val before = byPart[section.id]?.before
		if (before != null) {
			ChiefText("Now: " + before, ChiefType.small, colors.textMuted)
		}
		ChiefText(section.text, ChiefType.ui, colors.text)
		if (section.id == "caps") {
			val removeCaps = decision?.removeCaps
			if (!removeCaps.isNullOrEmpty()) {
				ChiefText("Remove access to " + removeCaps.joinToString(", "), ChiefType.ui, colors.text)
			}
			// Operation toggles are enabled only while editing is allowed and nothing is busy.
			CapReviewLines(shown, canEdit && !busyState.value) { cap, op, ask ->
				val input = capInput(cap, shown) ?: return@CapReviewLines
				// Works on a copy, so the caps array inside the shown review is left as it is.
				val caps = (shown.fields["caps"].array ?: emptyList()).toMutableList()
				// Falls back to the operations marked ask-before when the input has no list yet
				val askBefore = (
					input["askBefore"].array?.mapNotNull { it.string }
						?: cap.operations.filter { it.askBefore == true }.map { it.id }
					).toMutableSet()
				if (ask) {
					askBefore.add(op.id)
				} else {
					askBefore.remove(op.id)
				}
				// For example, an existing list ["read"] with op "send" and ask true becomes
				// ["read","send"]. Sorting keeps the saved order stable, and the other keys of the
				// input are kept as they are.
				caps[cap.index] = JsonObject(input + ("askBefore" to JsonArray(askBefore.sorted().map { JsonPrimitive(it) })))
				scope.launch {
					saveCaps(shown, caps, busyState, reviewState, problemState, api, fullAccessConfirmedState)
				}
			}
			// Adding abilities needs an existing organisation id and a company that is not new.
			if (shown.orgId != null && !shown.newCompany && canEdit) {
				ChiefButton(
					{
						scope.launch {
							loadCapChoices(
								shown,
								busyState,
								reviewState,
								api,
								problemState,
								availableCapsState,
								selectedCapsState,
								choosingCapsState,
							)
						}
					},
					ButtonKind.SECONDARY,
					enabled = !busyState.value,
				) {
					Text("Add abilities")
				}
			}
		}
		// Hidden only when the section text is exactly "None waiting"; unlike the other actions it
		// does not check canEdit.
		if (section.id == "accounts" && section.text != "None waiting") {
			ChiefButton(
				{
					scope.launch {
						openAccountsBrowser(browser, api, shown)
					}
				},
				ButtonKind.SECONDARY,
				enabled = !busyState.value,
			) {
				Text("Open accounts")
			}
		}
		if (section.id == "spaces" && canEdit) {
			val spaces = shown.fields["spaces"].array ?: emptyList()
			// Entries that are not objects or have no level are skipped; one entry at the
			// "folders" level is enough to show the button.
			if (spaces.any { it.obj?.get("level").string == "folders" }) {
				ChiefButton(
					{
						scope.launch {
							openFoldersBrowser(browser, api, shown)
						}
					},
					ButtonKind.SECONDARY,
					enabled = !busyState.value,
				) {
					Text("Choose folders")
				}
			}
		}
		// The confirmation checkbox appears whenever a full access warning exists, even when
		// editing is not allowed.
		if (section.id == "computerAccess" && shown.fullAccessWarning != null) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Checkbox(
					fullAccessConfirmedState.value,
					{ fullAccessConfirmedState.value = it },
					enabled = !busyState.value,
				)
				ChiefText("I confirm the full computer access shown above.", ChiefType.ui, colors.text)
			}
		}
		if (section.id == "computerAccess" && canEdit && shown.computerChoices.isNotEmpty()) {
			// Closes again whenever the review changes
			val menuOpen = remember(shown.hash) { mutableStateOf(false) }
			Box {
				ChiefButton(
					{ menuOpen.value = true },
					ButtonKind.SECONDARY,
					enabled = !busyState.value,
				) {
					Text("Change computer access")
				}
				// ComputerChoiceMenu gets menuOpen so a choice can close the menu after it is
				// picked.
				DropdownMenu(
					expanded = menuOpen.value,
					onDismissRequest = { menuOpen.value = false },
				) {
					ComputerChoiceMenu(
						shown,
						menuOpen,
						scope,
						api,
						colors,
						busyState,
						reviewState,
						problemState,
						fullAccessConfirmedState,
					)
				}
			}
		}
	}
}
