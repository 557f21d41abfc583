/*
 * A shared handler for WorkingPageMessage values that does nothing with any message it gets.
 */
package ai.selrira.chief.places.collaboration

internal object WorkingMessageIgnored : (WorkingPageMessage) -> Unit {
    override fun invoke(it: WorkingPageMessage) {
    }
}
