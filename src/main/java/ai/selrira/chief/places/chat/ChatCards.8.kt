package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each gap row: a coloured vertical rule (2dp), the grant in bold, the words in body text,
 * and the link label with the machine it is on, if any.
 */
@Composable
fun NeedsGaps(card: Card) {
  // A needs card must carry agentNeeds before its gaps are laid out; the message names the missing
  // denormalization.
  pre(card.agentNeeds) { "NeedsCard with no AgentNeeds denormalization" }
  val c = Chief.colors
  Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
    // An empty gaps list leaves the column empty.
    for (gap in card.gaps) {
      Row(
        Modifier
          .height(IntrinsicSize.Min) // rule stretches to the row's height
          .semantics(mergeDescendants = true) { } // the row reads as one node
        ,
        verticalAlignment = Alignment.Top,
      ) {
        // The coloured vertical rule.
        Box(Modifier.width(2.dp).fillMaxHeight().background(c.lineStrong))
        Column(Modifier.padding(start = Space.s3), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
          // A null grant drops this line, so the row starts at the words.
          gap.grant?.let { ChiefText("$it.", ChiefType.uiStrong, c.text) } // "grant." wording
          ChiefText(gap.words, ChiefType.body, c.text) // literal words
          // With no link the row has no third line. A link labelled "Settings" with machine "m1"
          // reads "Settings on m1"; without a machine it reads just "Settings".
          gap.link?.let { link ->
            ChiefText("${link.label}${gap.machine?.let { m -> " on $m" } ?: ""}", ChiefType.small, c.textSecondary)
          }
        }
      }
    }
  }
}
