package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.Boundary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

// Keeps the tips in a ViewModel; the scope runs on Boundary's work context.
class ManageTipsHolder : ViewModel() {
    var tips: ManageTips? = null
    /**
     * Work launched here is cancelled when the ViewModel is cleared.
     */
    val scope: CoroutineScope = viewModelScope + Boundary.work
}
