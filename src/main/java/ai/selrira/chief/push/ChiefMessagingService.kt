/*
 * Handles Firebase Cloud Messaging callbacks by handing them to ChiefPush: a new token is stored,
 * and a data message is parsed, kept, then followed by reconciliation and a WaitingWidget refresh.
 * Both callbacks return early unless ChiefApplication.begin() returns true. Each step catches
 * Throwable, drops it only when Boundary.contains says so and rethrows anything else, so one
 * recognised failure never stops the later steps.
 */
package ai.selrira.chief.push

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.widget.WaitingWidget

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ChiefMessagingService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    val application = application as ChiefApplication
    if (!application.begin()) return
    try {
      // Failures recognised by the boundary are dropped; anything else propagates.
      try {
        ChiefPush.newToken(this, token)
      } catch (error: Throwable) {
        if (!Boundary.contains(error)) throw error
      }
    } catch (error: ChiefError) {
      Log.w("ChiefPush", "FCM token could not be kept; Android will retry reconciliation.")
      try {
        ChiefPush.reconcile(this)
      } catch (failure: Throwable) {
        if (!Boundary.contains(failure)) throw failure
      }
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Messages with a notification payload are skipped, so only data-only messages reach
    // ChiefPush.
    if (message.notification != null) return
    val application = application as ChiefApplication
    if (!application.begin()) return
    val pushed =
      try {
        ChiefPush.receive(this, message.data)
      } catch (error: Throwable) {
        if (!Boundary.contains(error)) throw error
        // With nothing parsed, keep is skipped, but reconciliation and the widget refresh still
        // run.
        null
      }
    if (pushed != null) {
      try {
        ChiefPush.keep(this, pushed)
      } catch (error: Throwable) {
        if (!Boundary.contains(error)) throw error
      }
    }
    try {
      ChiefPush.reconcile(this)
    } catch (error: Throwable) {
      if (!Boundary.contains(error)) throw error
    }
    try {
      WaitingWidget.refresh(this)
    } catch (error: Throwable) {
      if (!Boundary.contains(error)) throw error
    }
  }
}
