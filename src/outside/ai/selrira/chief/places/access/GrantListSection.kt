/*
 * Draws the access view's live grants as column rows. Each row revokes its grant through the model
 * on the given scope, opens its card when it has one, and dims while its id is in the model's
 * revoking set.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessView
import ai.selrira.chief.theme.ManageEmptyLine
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The live grants as rows, each able to be revoked. A grant with a card to it opens that card
 * when its row is tapped. */
internal class GrantListSection(
    private val view: AccessView,
    private val model: AccessModel,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val openCard: (cardId: String, focusConversation: String?) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // With no grants only this line shows, since the loop below then draws nothing.
        if (view.grants.isEmpty()) {
            ManageEmptyLine("No collaborator access has been granted.")
        }
        view.grants.forEach { row ->
            val revoking = row.id in model.revoking
            // Keyed on each input so the lambda is rebuilt only when one changes; revocation runs
            // in a launched coroutine, not during composition.
            val revoke = remember(scope, model, api, row) {
                { scope.launch { model.revoke(api, row) }; Unit }
            }
            // A row without a card ignores the tap; its conversation id passes through even when
            // null.
            val reveal = remember(row, openCard) {
                { row.cardId?.let { card -> openCard(card, row.conversationId) }; Unit }
            }
            GrantRow(row, revoking, revoke, reveal)
        }
    }
}
