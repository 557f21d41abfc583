/*
 * Holds every argument the computer page needs and forwards them, together with the composer and
 * int it is called with, to the page function named in the invoke call. The eight fields are fixed
 * at construction, so each call redraws the page with the same model, browser, scope, tips, holds,
 * callbacks and flags.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.theme.UndoHolds

import androidx.compose.runtime.Composer

import kotlinx.coroutines.CoroutineScope

// Recompose callback for the computer page: hands the captured arguments back to the page.
class ConnectionsListSyntheticLambda1(
    val model: KeysModel,
    val browser: KeysBrowser,
    val scope: CoroutineScope,
    val tips: ManageTips,
    val holds: UndoHolds,
    val function: Function0<*>,
    val function1: Function0<*>,
    val flags: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * p1 and p2 are cast without checks, so the caller must pass a Composer and then an Int, or
     * the cast fails at runtime.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return `$r8$lambda$dAH3wwPX3NaXnp0JRFjRKVxZjyA`(
            model, browser, scope, tips, holds, function, function1, flags,
            p1 as Composer, p2 as Int
        )
    }
}
