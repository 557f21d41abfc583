/*
 * Orders human receipts by user id alone, so receipts sharing a user id compare equal.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadHumanReceipt

private class ChatThreadReceiptComparator : Comparator<ThreadHumanReceipt> {
    override fun compare(first: ThreadHumanReceipt, second: ThreadHumanReceipt): Int = compareValues(first.userId, second.userId)
}
