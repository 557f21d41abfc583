package ai.selrira.chief.places.firstsession

import androidx.compose.runtime.MutableState

/** Invites the typed addresses; on success the field is cleared and [sent] is called. */
internal suspend fun sendTeamInvite(
    model: FirstSessionModel,
    emails: MutableState<String>,
    sent: () -> Unit,
) {
    // On a false result the field keeps the typed addresses, so they can be sent again.
    if (model.invite(emails.value)) {
        emails.value = ""
        sent()
    }
}
