package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageSelect
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

// Card for adding a person to the organization by email and role.
@Composable
fun AddPerson(model: OrgsModel, view: OrgView) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Keyed on view.id, so switching to another organization starts from a blank email and the
    // default role, while rememberSaveable keeps a draft across configuration changes.
    val emailState = rememberSaveable(view.id) { mutableStateOf("") }
    // Uses the same key as the email, so the role and email reset together.
    val roleState = rememberSaveable(view.id) { mutableStateOf("member") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        ChiefText(
            "Add a person",
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(
            "By their email. Someone new to Chief gets one email inviting " +
                "them to Chief and this organization.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )
        ChiefField(
            value = emailState.value,
            onValueChange = { newValue -> emailState.value = newValue },
            placeholder = "pat@example.com",
            label = "Email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Each option pairs the text shown with a role value. The chosen option is written back
        // through setRole.
        ManageSelect(
            options = listOf(
                "Member: makes caps from the connections you name them on" to "member",
                "Admin: everything you can do" to "admin",
            ),
            selection = roleState.value,
            choose = { chosen -> roleState.value = chosen },
            described = "Role",
        )
        // Enabled only when the email contains '@' and model.acting is false. That is a minimal
        // shape check, not full address validation, and it blocks a repeat submit while acting.
        ChiefButton(
            {
                scope.launch { sendInvite(model, view, emailState.value.trim(), roleState) }
            },
            ButtonKind.PRIMARY,
            true,
            enabled = emailState.value.contains('@') && !model.acting,
        ) {
            ChiefText("Add to organization", style = ChiefType.uiStrong, color = Chief.colors.text)
        }
    }
}
