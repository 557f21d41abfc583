/*
 * Runs a push reconcile and then refreshes the notification choices, as a coroutine body that ends
 * by clearing the reconnecting flag.
 */
package ai.selrira.chief.app

import ai.selrira.chief.push.ChiefPush
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ReconnectPush(private val context: Context, private val choices: NotificationChoices, private val reconnecting: MutableState<Boolean>) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The reconcile runs first so the refresh comes after it; if it throws, the refresh is
            // skipped.
            ChiefPush.reconcileNow(context)
            choices.refresh()
        } finally {
            // Clear the reconnecting flag whether or not the reconnect succeeded
            reconnecting.value = false
        }
    }
}
