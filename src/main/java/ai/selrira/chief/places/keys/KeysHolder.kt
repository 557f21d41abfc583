package ai.selrira.chief.places.keys

import ai.selrira.chief.contract.Boundary
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

/** Keeps the keys model and its work across screen rotation. */
class KeysHolder : ViewModel() {
    /**
     * Null until the screen sets it. Kept here so a rotation reuses the same model instead of
     * building a new one.
     */
    var model: KeysModel? = null

    /** Child work of the ViewModel only, so it ends when the ViewModel is cleared. */
    val scope: CoroutineScope = viewModelScope + Boundary.work
}
