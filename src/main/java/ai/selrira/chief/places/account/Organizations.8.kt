package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Lists the organization's people with their names, emails and roles, plus the role and
// removal actions that admins get for everyone but themselves.
@Composable
fun People(model: OrgsModel, view: OrgView) {
    val colors = Chief.colors
    // The remembered scope survives recomposition and is passed to both action functions, not just
    // used inside this composable.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        // The count includes the current user.
        Eyebrow("People · ${view.people.size}")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .chiefCard(colors)
                .padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            view.people.forEach { person ->
                Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 gives the name column all leftover width, which keeps the role
                        // label at the row's end.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            ChiefText(
                                text = person.name + if (person.you) " (you)" else "",
                                style = ChiefType.uiStrong.at(14f),
                                color = colors.text,
                            )
                            // A null email omits the line entirely.
                            person.email?.let {
                                ChiefText(it, style = ChiefType.small.at(13f), color = colors.textMuted)
                            }
                        }
                        ChiefText(
                            text = if (person.admin) "Admin" else "Member",
                            style = ChiefType.small,
                            color = if (person.admin) colors.accentText else colors.textSecondary,
                        )
                    }
                    // Role changes and removal, admins only, never for yourself.
                    if (view.admin && !person.you) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Space.s2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The target role is the opposite of the current one: an admin gets
                            // "member" and a member gets "admin". The button label below follows
                            // the same flag.
                            val s1 = if (person.admin) "member" else "admin"
                            // Both actions are disabled together while model.acting is true, so no
                            // second role change or removal can be started from this list until it
                            // clears.
                            ChiefButton(
                                { scope.launch { model.setPersonRole(view, person, s1) } },
                                ButtonKind.SECONDARY,
                                true,
                                enabled = !model.acting,
                            ) { ButtonText(if (person.admin) "Make a member" else "Make an admin") }
                            ChiefButton(
                                { scope.launch { model.removePerson(view, person) } },
                                ButtonKind.DANGER,
                                true,
                                enabled = !model.acting,
                            ) { ButtonText("Remove") }
                        }
                    }
                }
            }
        }
    }
}
