package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.Boundary
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.plus

/** One catalog for the whole Caps place. */
class CapsHolder : ViewModel() {
    /**
     * Each model runs in viewModelScope plus Boundary.work, so its jobs end when this ViewModel is
     * cleared.
     */
    val model = CapsModel(viewModelScope + Boundary.work)

    /** The author's work in hand, if any. */
    val author = CapAuthorModel(viewModelScope + Boundary.work)

    /** The builder's work in hand, if any. */
    val builder = CapBuilderModel(viewModelScope + Boundary.work)
}
