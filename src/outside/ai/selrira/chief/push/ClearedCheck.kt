package ai.selrira.chief.push

import ai.selrira.chief.session.SessionClient

import android.content.Context

private suspend fun clearedCheck(
  session: SessionClient,
  context: Context,
): Boolean {
  // The request only proceeds while this session is still the app's current one.
  ChiefPush.request(session, "DELETE", null) {
    ChiefPush.app(context).session === session
  }
  // This returns true whenever the request returns; any failure arrives as a thrown error.
  return true
}
