/*
 * Builds the "You" section of the account screen from an AccountModel. It switches on the state of
 * model.me to show a reading caption, the failure words, or your photo with your name and aliases.
 * A row joining the e-mail and organization calls openOrg when tapped. Once model.me is Ready, a
 * save field appears whose text is kept in local remembered state. Saving hands the trimmed text
 * to saveYourName in a coroutine.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.YourPhotoButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The "You" section of the account screen: your photo, name and aliases, a row that opens
 * your organizations, and a field to set the name Chief should use for you.
 */
@Composable
fun YouSection(
    model: AccountModel,
    email: String?,
    org: String?,
    openOrg: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // When no photo provider is present, the photo button is skipped and the name column fills the
    // row.
    val selfFace = LocalYourPhoto.current
    // The typed name lives only in this composition, so it is not drawn from the model and starts
    // empty.
    var name by remember { mutableStateOf("") }
    Section("You", modifier) {
        AreaNotice(model, AccountArea.YOU)

        // Binding model.me to me lets each branch use the narrowed state, and only Ready draws the
        // name.
        when (val me = model.me) {
            is AccountPart.Loading -> CapsReading("Reading…")
            is AccountPart.Failed -> Caption(me.words)
            is AccountPart.Ready -> {
                // Your photo, then how Chief spells you and the other names it knows you by.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (selfFace != null) {
                        // Falls back in order: with no name and email "a@b", faceName is "a@b",
                        // and with both null it is "You".
                        val faceName = me.ready.name ?: email ?: "You"
                        val face = selfFace.face(faceName, email)
                        YourPhotoButton(
                            you = face,
                            size = 64.dp,
                            change = { selfFace.open() },
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                    ) {
                        // A null name shows this placeholder in place of an empty label.
                        ChiefText(me.ready.name ?: "Chief doesn't have your name yet", ChiefType.uiStrong, colors.text)
                        if (me.ready.aliases.isNotEmpty()) {
                            // Aliases ["Al", "Bo"] read "Also you: Al · Bo", and an empty list
                            // shows no caption at all.
                            Caption("Also you: " + me.ready.aliases.joinToString(" · "))
                        }
                    }
                }
            }
        }

        // A row showing your e-mail and organization that opens your organizations.
        val orgLine = listOfNotNull(email, org).joinToString(" · ").ifEmpty { "Organizations" }
        // With only an e-mail "a@b", orgLine is "a@b", and with both values null it falls back to
        // "Organizations". The whole row acts as one button whose spoken label adds ".
        // Organizations".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(
                    role = Role.Button,
                    onClick = openOrg,
                )
                .semantics(true) { contentDescription = "$orgLine. Organizations" },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted box takes the spare width, so the chevron stays at the row's end.
            Box(modifier = Modifier.weight(1f)) { Caption(orgLine) }
            ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)
        }

        // This reads model.me again, so the field appears only once your details have loaded.
        if (model.me is AccountPart.Ready) {
            // Saving sends the trimmed name and clears the field.
            SaveField(
                "Your name, as Chief should say it",
                name,
                { name = it },
                model.acting,
            ) {
                // The text is trimmed and the field cleared before launching, so the coroutine
                // gets the captured value while the field empties at once.
                val written = name.trim()
                name = ""
                scope.launch { saveYourName(model, written) }
            }
        }
    }
}

/** Saves the name Chief says for you, and says so. */
private suspend fun saveYourName(model: AccountModel, typed: String) =
    model.act(AccountArea.YOU) { api ->
        api.rename(typed)
        "Chief knows you as $typed now."
    }
