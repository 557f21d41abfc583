package ai.selrira.chief.client

import java.util.concurrent.CancellationException
import okhttp3.Call

// Cancels the call when the completion cause is a cancellation; any other cause leaves it alone.
internal class CancelCallOnCancellation(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Coroutine cancellation exceptions are of this type, so a cancelled coroutine counts.
        if (cause is CancellationException) call.cancel()
    }
}
