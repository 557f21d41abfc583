package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessView
import ai.selrira.chief.client.places.ChiefGrant
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageTipNote
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.NeedsYou

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the People place: notices, the read state, the requests waiting for you and the
 * people list.
 */
@Composable
fun ColumnScope.AccessPeopleColumn(
    tips: ManageTips,
    model: AccessModel,
    scope: CoroutineScope,
    api: ChiefApi,
    openCard: (cardId: String?, conversationId: String?) -> Unit,
    openShare: () -> Unit,
    shareFailed: String?,
) {
    // These rows come before the read check, so notices still show while loading or after a
    // failure.
    AskChiefBar(ManageWords.PEOPLE_ASK)
    ManageTipNote(tips, Place.PEOPLE)
    model.notice?.let { ChatNote(it, NoteTone.INFO) }
    shareFailed?.let { ChatNote(it, NoteTone.WARN) }
    // A failed read shows the error's message with a Try again that reloads.
    val view = model.view ?: run {
        // A null view means no read has finished yet; returning here skips the rest of the column.
        ChatProgress("Reading People…")
        return
    }
    // Every view that is not Failed is treated as Got from here on.
    val got: AccessView = (view as? PlaceRead.Failed)?.let { failed ->
        ChatNote(failed.error.message, NoteTone.WARN, action = "Try again", onAction = remember(
            scope, model, api) { { scope.launch { model.load(api) } } })
        // This return leaves the whole composable, so the failure note replaces everything below
        // it.
        return
    } ?: (view as PlaceRead.Got).got
    // Opens the grant's card in its conversation; does nothing when the grant has no card.
    val openGrant = remember(openCard) { { grant: ChiefGrant ->
        grant.cardId?.let { openCard(it, grant.conversationId) }
    } }
    val needs = got.waiting
    // Pending grants with a card get a review link; the rest are listed in a section below.
    val (openable, actionOnly) = needs.partition { it.pending && it.cardId != null }
    openable.forEach { grant ->
        val who = (grant.requester ?: "A collaborator") +
            (grant.requesterEmail?.let { " ($it)" } ?: "")
        // With no audience, the detail reads "scope · resource · Shared conversation".
        NeedsYou(
            who,
            listOf(grant.scopeWords, grant.resourceWords, grant.audience ?: "Shared conversation")
                .joinToString(" · "),
            "Review request",
        ) { openGrant(grant) }
    }
    // The section is left out entirely when every waiting grant had a review link.
    if (actionOnly.isNotEmpty()) {
        ManageSection("Waiting for you", actionOnly.size) {
        actionOnly.forEach { grant ->
            GrantRow(
                grant = grant,
                revoking = grant.id in model.revoking,
                onRevoke = { scope.launch { model.revoke(api, grant) } },
                onReview = { openGrant(grant) },
            )
        }
        }
    }
    // With no people, the empty panel still shows alongside the cards and the share action.
    if (got.people.isEmpty()) {
        val empty = Place.PEOPLE.empty
        ManageEmptyPanel(empty.title, empty.message)
        PeopleCardsOnly(model, got, openShare)
    } else {
        PeopleList(model, api, got, openShare)
    }
}
