/*
 * Passes the mobile string unchanged to the choices' setMobile call.
 */
package ai.selrira.chief.app

internal suspend fun setMobileChoice(
    choices: NotificationChoices,
    mobile: String,
) {
    choices.setMobile(mobile)
}
