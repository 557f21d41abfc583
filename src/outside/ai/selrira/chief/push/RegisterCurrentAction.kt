/*
 * Packages ChiefPush.registerCurrent as a no-argument Boolean function, capturing the application,
 * session, token store, optional credential and session id for use wherever a () -> Boolean is
 * expected.
 */
package ai.selrira.chief.push

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.session.Credential
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.session.TokenStore

private class RegisterCurrentAction(
  private val process: ChiefApplication,
  private val session: SessionClient,
  private val store: TokenStore,
  private val signIn: Credential?,
  private val sessionId: String?,
) : () -> Boolean {

  override fun invoke(): Boolean {
    return ChiefPush.registerCurrent(process, session, store, signIn, sessionId)
  }
}
