/*
 * Wraps a single settingsScreen call as a (Composer?, Int) -> Unit function object. All screen
 * arguments and both change-flag ints are held as fields, so the same call can be replayed with
 * whatever composer is passed in.
 */
package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.places.account.AccountModel
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.ShellPerson
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class SettingsScreenLambda(
    private val api: ChiefApi,
    private val model: ChatModel,
    private val person: ShellPerson,
    private val title: String,
    private val account: AccountModel,
    private val choices: NotificationChoices,
    private val anchor: SettingsAnchor,
    private val onBack: () -> Unit,
    private val links: SettingsLinks,
    private val onDone: () -> Unit,
    private val onSelect: (SettingsPage) -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The Int argument p2 is not used. The stored $changed is OR-ed with 1 before it goes through
     * updateChangedFlags, while $changed1 goes through unchanged.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        settingsScreen(
            api,
            model,
            person,
            title,
            account,
            choices,
            anchor,
            onBack,
            links,
            onDone,
            onSelect,
            p1,
            updateChangedFlags(`$changed` or 1),
            updateChangedFlags(`$changed1`),
        )
    }
}
