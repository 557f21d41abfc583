/*
 * Renders the learning part of the account screen from an AccountModel. It first shows the area's
 * notice, then picks a loading, failed or ready view from model.learning. The ready view shows the
 * intro, a mail switch, the people and accounts rows, and a button that opens model.privacyPage
 * through the platform URI handler.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * What-Chief-learns-from — the mail-learning switch, the people Chief has
 * worked out, and the accounts.
 */
@Composable
fun LearningSection(model: AccountModel, modifier: Modifier = Modifier) {
   val c = Chief.colors
   val scope = rememberCoroutineScope()
   val uriHandler = LocalUriHandler.current
   Section("What Chief learns from", modifier) {
      AreaNotice(model, AccountArea.LEARNING)
      // Only the Ready branch reads part.ready, and the with block lets words, mail and people be
      // used unqualified.
      when (val part = model.learning) {
         is AccountPart.Loading -> CapsReading("Reading\u2026")
         is AccountPart.Failed -> Caption(part.words)
         is AccountPart.Ready -> with(part.ready) {
            Caption(words.intro)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
               // weight(1f) gives the text column the row's leftover width, so the switch keeps
               // its own size at the end.
               Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                  ChiefText(words.title, type = ChiefType.ui.at(14.5f), color = c.text)
                  Caption(words.sub)
               }
               // Checked comes only from mail, so the switch shows the model's value, not the tap.
               // The remembered callback is rebuilt only when scope or model changes, and each
               // toggle launches setMail. The switch stays disabled while model.acting is true.
               Switch(
                  checked = mail,
                  onCheckedChange = remember(scope, model) {
                     { checked: Boolean -> scope.launch { model.setMailLearning(checked) } }
                  },
                  enabled = !model.acting,
                  colors = SwitchDefaults.colors(
                     checkedTrackColor = c.accent, checkedThumbColor = c.onAccent,
                  ),
               )
            }
            LearningRow("People you work with", words.people)
            // Adds one LearningPerson per entry in list order, and an empty list leaves just the
            // heading row.
            people.forEach { LearningPerson(model, it, words.address) }
            LearningRow("Accounts", words.accounts)
            Caption(words.never)
            // Opens the privacy page in the browser.
            ChiefButton(
               onClick = remember(uriHandler, model) { { uriHandler.openUri(model.privacyPage) } },
               kind = ButtonKind.QUIET,
               enabled = true,
            ) {
               ChiefText("What Chief learns from your mail")
            }
         }
      }
   }
}
