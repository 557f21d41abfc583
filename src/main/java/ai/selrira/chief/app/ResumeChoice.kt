/*
 * Asks the given notification choices to resume, passing the call straight through.
 */
package ai.selrira.chief.app

internal suspend fun resumeChoice(choices: NotificationChoices) {
    choices.resume()
}
