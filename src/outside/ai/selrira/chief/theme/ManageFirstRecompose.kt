/*
 * Stores every argument of one call and, when invoked with a Composer and changed flags, forwards
 * them unchanged to manageFirstRecompose. Its (Composer, Int) -> Unit shape lets it serve where
 * Compose expects a recomposition callback.
 */
package ai.selrira.chief.theme

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Hands the captured arguments and the composer to the composition in Manage.kt. */
class ManageFirstRecompose(
    val title: String,
    val subtitle: String,
    val modifier: Modifier,
    val leading: Function2<*, *, Unit>,
    val trailing: Function2<*, *, Unit>,
    val style: TypeStyle,
    val caption: String,
    val icon: Function3<*, *, *, Unit>,
    val body: Function3<*, *, *, Unit>,
    val dropped: Boolean,
    val selected: Boolean,
    val weight: Float,
    val count: Int,
    val index: Int,
    val onClick: Function0<Unit>,
    val content: Function2<*, *, Unit>,
    val onChange: Function1<*, Unit>,
    val onDismiss: Function0<Unit>,
    val limit: Int,
    val offset: Int,
    val spacing: Int,
) : (Composer, Int) -> Unit {
    /**
     * The order must match manageFirstRecompose's parameters. Several neighbours share a type
     * (five Ints, two Booleans, three Function2 values), so a swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        manageFirstRecompose(
            title, subtitle, modifier, leading, trailing, style, caption, icon, body, dropped, selected,
            weight, count, index, onClick, content, onChange, onDismiss, limit, offset, spacing, composer, changed,
        )
    }
}
