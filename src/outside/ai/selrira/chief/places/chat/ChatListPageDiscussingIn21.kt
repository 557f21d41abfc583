/*
 * Callable that writes each string it receives into the shared discussingIn state, replacing the
 * previous value.
 */
package ai.selrira.chief.places.chat

@Suppress("ktlint")
internal class ChatListPageDiscussingIn21(private val discussingIn: androidx.compose.runtime.MutableState<String?>) :
    kotlin.jvm.functions.Function1<String, Unit> {
    @Suppress("ktlint")
    override fun invoke(p1: String) {
        discussingIn.value = p1
    }
}
