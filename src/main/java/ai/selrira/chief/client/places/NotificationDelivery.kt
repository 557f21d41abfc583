/*
 * Records whether delivery is registered, with the optional last test as text.
 */
package ai.selrira.chief.client.places

data class NotificationDelivery(val registered: Boolean, val lastTest: String?)
