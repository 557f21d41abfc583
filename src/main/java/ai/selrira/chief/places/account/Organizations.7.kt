package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgHoldings
import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

/**
 * ORGANIZATIONS
 *
 * Every org the viewer is in, one row each, tap to open; below the list, the
 * form that creates a new org.
 */

// ── page ──────────────────────────────────────────────────────────────────

@Composable
fun OrganizationsPage(
    model: OrgsModel,
    /** When true, the new-org form is brought into view once the list is ready. */
    toNew: Boolean,
    open: (WorkOrg) -> Unit,
) {
    val s = Chief.colors
    val scope = rememberCoroutineScope()
    // Lets the page scroll the new-org form into view.
    val formIntoView = remember { BringIntoViewRequester() }

    // One fetch per model.
    LaunchedEffect(model) { model.load() }
    // Keying on the Ready check reruns this once the list arrives, so the form is scrolled to
    // after the rows have taken their space, not before.
    LaunchedEffect(toNew, model.orgs is AccountPart.Ready) {
        if (toNew && model.orgs is AccountPart.Ready) formIntoView.bringIntoView()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Space.S5),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            "Every org you're in. Your one sidebar holds all of them, each row marked with its org; the org chip narrows it to one.",
            ChiefType.small,
            s.textSecondary,
        )

        // Shown only while the model holds a notice.
        model.notice?.let { ChiefText(it, ChiefType.small, s.text) }

        when (val orgs = model.orgs) {
            is AccountPart.Loading -> CapsReading("Reading\u2026")
            is AccountPart.Failed -> ChiefText(
                orgs.words,
                ChiefType.small,
                s.textSecondary,
            )

            is AccountPart.Ready -> {
                Column(
                    modifier = Modifier.fillMaxWidth().chiefCard(s),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A hairline goes only between rows, never above the first. An empty list
                    // leaves an empty card.
                    orgs.ready.forEachIndexed { i, org ->
                        if (i > 0) Box(
                            Modifier.fillMaxWidth()
                                .height(Border.hairline)
                                .background(s.line)
                        )
                        // An org with no holdings entry gets an empty OrgHoldings. A missing
                        // people entry is passed on as null.
                        OrgRow(org, OrgsWords.rowLine(org, model.people[org.id], model.holdings[org.id] ?: OrgHoldings())) {
                            open(org)
                        }
                    }
                }
            }
        }

        // The action: create an org.
        Column(
            modifier = Modifier.bringIntoViewRequester(formIntoView),
            verticalArrangement = Arrangement.spacedBy(Space.S2),
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered per scope, model and open so the form gets the same callback across
            // recompositions. A null result from create opens nothing.
            val submit = remember(scope, model, open) {
                { name: String, mark: OrgMark?, invite: String ->
                    val people = invite.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    scope.launch {
                        createOrganization(model, name, mark, people) { id -> model.orgs.value?.firstOrNull { it.id == id }?.let(open) }
                    }
                    // Makes the lambda return Unit rather than the Job that launch gives back.
                    Unit
                }
            }
            NewOrgForm(model, submit)
        }
    }
}
