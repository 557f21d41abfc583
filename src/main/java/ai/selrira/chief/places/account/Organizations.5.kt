package ai.selrira.chief.places.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.places.OrgHoldings
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.shell.OrgMarkView
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import kotlinx.coroutines.launch

// ----- one organization's page ----------------------------------------------------------------

/**
 * One organization's page: its notice, its name and mark, what it holds, the one line about this
 * person's role here, people, plan, decision training, and leaving. An admin also adds people,
 * sets the name and mark, and may delete the organization.
 */
@Composable
internal fun OrgOnePage(model: OrgsModel, orgId: String, back: () -> Unit, narrowed: (WorkOrg, Place) -> Unit) {
    // The id is checked before the effect opens it or the list is searched for it.
    pre(OrgIds.valid(orgId)) { "An organization is named by its id." }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()

    // Keyed on orgId, so the model opens the organization again only when the id changes, not on
    // every recomposition.
    LaunchedEffect(orgId) { model.open(orgId) }

    val orgs = model.orgs.value
    // Null when the list has not loaded yet or does not contain this id; the page still renders,
    // but without the mark and the holdings line.
    val org = orgs?.firstOrNull { it.id == orgId }

    Column(verticalArrangement = Arrangement.spacedBy(Space.s5), horizontalAlignment = Alignment.Start) {
        model.notice?.let { ChiefText(it, ChiefType.small, colors.text) }

        when (val page = model.page) {
            is AccountPart.Loading -> CapsReading("Reading…")
            is AccountPart.Failed -> ChiefText(page.words, ChiefType.small, colors.textSecondary)

            is AccountPart.Ready -> {
                val view = page.ready
                // A personal space is always titled "Personal", whatever name it carries. The
                // later "Leave"/"Delete" titles use view.name, but they are shown only for
                // non-personal organizations.
                val name = if (view.personal) "Personal" else view.name

                // The name, with the mark before it when there is one.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    org?.mark?.let { OrgMarkView(it, name) }
                    ChiefText(
                        name, ChiefType.heading.at(20f), colors.text,
                        Modifier.semantics { heading() },
                    )
                }

                // What this organization holds.
                org?.let {
                    // Holdings not yet loaded for this id read as an empty OrgHoldings, so the
                    // line still draws.
                    val holdings = model.holdings[orgId] ?: OrgHoldings()
                    OwnsLine(holdings) { place -> narrowed(it, place) }
                }

                ChiefText(
                    when {
                        view.personal ->
                            "This is your own space: its connections and caps are yours alone. " +
                                "To share with others, put caps in a space, or make an organization."

                        view.admin ->
                            "You are an admin: you add people, add connections and choose who may make " +
                                "caps from each, make spaces, and read the whole trail."

                        else ->
                            "You are a member: you make caps from the connections an admin named you " +
                                "on, and use the spaces you are in."
                    },
                    ChiefType.small, colors.textSecondary,
                )

                // People.
                if (!view.personal) People(model, view)

                view.plan?.let { PlanRows(it) }
                view.training?.let { TrainingRows(model, view, it) }

                // A personal space has no people to add and no shared name or mark, so admin
                // controls are shown only for real organizations.
                if (view.admin && !view.personal) {
                    AddPerson(model, view)
                    // The name and the mark.
                    val currentOrg = org
                    NameAndMark(model, view, currentOrg?.mark)
                }

                // Leaving.
                if (!view.personal) {
                    Column(
                        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s4),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(
                            "Leave ${view.name}", ChiefType.uiStrong, colors.text,
                            Modifier.semantics { heading() },
                        )
                        // The admin sentence is appended to the shared text, so a member's text
                        // ends at "through it."
                        ChiefText(
                            "Your agents here stop working, and you leave the spaces you joined " +
                                "through it." +
                                if (view.admin)
                                    " An organization needs an admin, so make someone else one first."
                                else "",
                            ChiefType.small, colors.textSecondary,
                        )
                        ChiefButton(
                            { scope.launch { leaveOrgAndBack(model, view, back) } },
                            ButtonKind.DANGER,
                            true,
                            enabled = !model.acting,
                        ) {
                            ChiefText("Leave", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }

                // Deleting: an admin's; the button waits while the deletion is blocked.
                val deletion = model.deletion
                // The card appears only once the model has a deletion state. The button stays
                // disabled while that state is blocked or another action is running, and the words
                // explain why.
                if (view.admin && !view.personal && deletion != null) {
                    Column(
                        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s4),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(
                            "Delete ${view.name}", ChiefType.uiStrong, colors.text,
                            Modifier.semantics { heading() },
                        )
                        ChiefText(deletion.words, ChiefType.small, colors.textSecondary)
                        ChiefButton(
                            { scope.launch { deleteOrgAndBack(model, view, back) } },
                            ButtonKind.DANGER,
                            true,
                            enabled = !deletion.blocked && !model.acting,
                        ) {
                            ChiefText("Delete", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }
            }
        }
    }
}
