/*
 * Vertical list layout that hands any scroll distance the list cannot take to the ScrollbarView as
 * overscroll. Later drags keep going into that overscroll until it returns to zero or changes
 * sign.
 */
package dralalio.launcher.scrollbar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherComponent
import unnamed.GestureHelper

class HomeScreenLayoutManager(
    mainViewModel: LauncherComponent,
    private val scrollbarView: ScrollbarView,
    private val gestureHelper: GestureHelper
) : LinearLayoutManager(mainViewModel.context, RecyclerView.VERTICAL, false) {

    private var pendingOverscroll: Int = 0

    override fun supportsPredictiveItemAnimations(): Boolean = false

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val consumed: Int

        // Passes when the leftover and the shown overscroll have opposite signs, which is the
        // normal state because setOverscroll subtracts: dy -30 with nothing consumed leaves -30
        // and makes overscroll +30.
        if (pendingOverscroll != 0 && scrollbarView.overscroll != 0f &&
            (pendingOverscroll >= 0 || scrollbarView.overscroll >= 0) &&
            (pendingOverscroll <= 0 || scrollbarView.overscroll <= 0)
        ) {
            scrollbarView.setOverscroll(dy)
            consumed = super.scrollVerticallyBy(0, recycler, state)
        } else {
            consumed = super.scrollVerticallyBy(dy, recycler, state)
            pendingOverscroll = dy - consumed
            if (pendingOverscroll != 0) {
                gestureHelper.onOverscroll(pendingOverscroll < 0)
                scrollbarView.setOverscroll(pendingOverscroll)
            }
        }

        return consumed
    }
}
