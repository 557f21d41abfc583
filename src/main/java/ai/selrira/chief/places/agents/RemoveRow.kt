package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentRevoked
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.revoke
import ai.selrira.chief.client.places.signOutDevice
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import kotlin.jvm.internal.Ref

/**
 * Remove an AIs row: every connection on it. A member bound to a
 * computer signs that computer out; any other member is revoked.
 * Failures are collected while the loop goes on; the first one is
 * thrown, prefixed with how many went when some did.
 */
internal suspend fun removeRow(row: AgentRowView, someWent: Ref.BooleanRef, api: ChiefApi, revokeCaps: Boolean): String {
    val errors = mutableListOf<ChiefError>()
    // What revoking a connection answered: the caps that ended with it.
    var revoked: AgentRevoked? = null
    row.members.forEach { member ->
        // A member without its own device falls back to the row's.
        val deviceId = member.deviceId ?: row.deviceId
        // A member signs its computer out if it says so, or if it is the row's only connection and
        // the row removes by signing out. A member with no device id is always revoked.
        val machine = deviceId != null && (member.signsOut
                || (row.count == 1 && row.actions.remove == RowRemove.SIGN_OUT))
        when (val read = placeAttempt {
            // deviceId cannot be null here, because machine is true only when it isn't.
            if (machine) api.agentsPlace.signOutDevice(deviceId!!)
            else api.agentsPlace.revoke(member.ref, revokeCaps = revokeCaps)
        }) {
            is PlaceRead.Failed -> errors += read.error
            is PlaceRead.Got -> (read.got as? AgentRevoked)?.let { revoked = it }
        }
    }
    // This is set before any throw, so the caller still sees it when this throws. With 3 members
    // and 1 error it is true and reads "Removed 2 of 3."
    someWent.element = errors.size < row.members.size
    errors.firstOrNull()?.let { error ->
        throw ChiefError(
            error.code,
            if (someWent.element)
                "Removed ${row.members.size - errors.size} of ${row.members.size}. ${error.message}"
            else error.message,
            error.reason, error.openUrl, error.status,
        )
    }
    return when {
        // CLEAR is checked first, so a one-member CLEAR row still gets the clear receipt.
        row.actions.remove == RowRemove.CLEAR -> "Cleared ${row.name}. It comes back if it speaks again."
        row.members.size == 1 -> revoked?.let { AgentsWords.revoked(row.name, false, it.revokedCaps ?: 0) } ?: "Removed ${row.name}."
        else -> "Removed all ${row.members.size} ${row.name} connections."
    }
}
