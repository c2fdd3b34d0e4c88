/*
 * Coordinates the details dialog through a single visibility flag. launchFrom and launch record a
 * PendingLaunch and enqueue a task. openDetails then sets detailsVisible and starts
 * DetailsActivity for that launch. closeDetails marks the launch finished or not, hides the dialog
 * and drops the launch. attach must run before any launch, because the component is lateinit.
 */
package dralalio.launcher.details

import android.content.Intent
import android.view.View

import androidx.lifecycle.MutableLiveData

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.IntValueHolder
import dralalio.launcher.util.getScreenBounds
import dralalio.launcher.util.getTransitionBundle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import unnamed.BaseHSI
import unnamed.HomeHSI
import unnamed.ItemInfo

class DetailsManager {
    private lateinit var mainViewModel: LauncherComponent
    val detailsVisible = MutableLiveData<Boolean>(false)
    var pendingLaunch: PendingLaunch? = null
        private set

    private fun isDetailsShowing() = detailsVisible.value == true

    fun attach(mainViewModel: LauncherComponent) {
        this.mainViewModel = mainViewModel
    }

    /**
     * Acts only while a launch is pending. It closes the current details without the transition,
     * waits 100 ms, then relaunches for the new item, reusing the old launch's Y and type from the
     * captured reference.
     */
    fun launch(detailsItem: DetailsItem, launchView: View) {
        pendingLaunch?.let { pendingLaunch ->
            closeDetails(false)
            mainViewModel.launch {
                delay(100)
                launchDetails(
                    launchView = launchView,
                    detailsItem = detailsItem,
                    launchY = pendingLaunch.launchY,
                    launchType = pendingLaunch.launchType
                )
            }
        }
    }

    fun launchFrom(launchView: View, baseHsi: BaseHSI?, detailsItem: DetailsItem) {
        // An ItemInfo whose itemId is 4 never opens details.
        when (detailsItem is ItemInfo && detailsItem.itemId == 4) {
            true -> return
            else -> {}
        }

        val location = IntArray(2)
        launchView.getLocationOnScreen(location)
        // The launch Y is the view's vertical centre on screen: top 500 with height 120 gives 560.
        location[1] += (launchView.height / 2f).toInt()
        // HomeHSI launches carry their sortOrder. Everything else gets -1, which hides the edit
        // button in DetailsActivity.
        val launchType = when (baseHsi) {
            is HomeHSI -> baseHsi.sortOrder
            else -> -1
        }
        launchDetails(
            launchView = launchView,
            detailsItem = detailsItem,
            launchY = location[1],
            launchType = launchType
        )
    }

    private fun launchDetails(launchView: View, detailsItem: DetailsItem, launchY: Int, launchType: Int) {
        // Cleared first, so a request that arrives while details are showing leaves nothing
        // pending.
        pendingLaunch = null
        when (isDetailsShowing()) {
            false -> {
                pendingLaunch = PendingLaunch(
                    mainViewModel = mainViewModel,
                    detailsItem = detailsItem,
                    launchY = launchY,
                    launchView = launchView,
                    launchType = launchType
                )
                mainViewModel.tasks.enqueueAction(3)
            }
            else -> {}
        }
    }

    fun openDetails(homeActivity: HomeActivity) {
        when (isDetailsShowing()) {
            false -> pendingLaunch?.let { pendingLaunch ->
                detailsVisible.value = true
                mainViewModel.tasks.postAction(8)

                val intent = Intent(homeActivity, DetailsActivity::class.java)
                // When the launch view exists, the activity starts with its transition bundle and
                // screen bounds; otherwise it starts plainly.
                val launchView: View? = pendingLaunch.launchView
                if (launchView != null) {
                    val options = launchView.getTransitionBundle()
                    intent.sourceBounds = launchView.getScreenBounds()
                    homeActivity.startActivity(intent, options)
                } else {
                    homeActivity.startActivity(intent)
                }
            }
            else -> {}
        }
    }

    fun closeDetails(finished: Boolean) {
        when (isDetailsShowing()) {
            true -> {
                // finished is written before visibility changes, so the activity's observer reads
                // the right value when it fires.
                pendingLaunch?.finished = finished
                detailsVisible.value = false
                pendingLaunch = null
            }
            else -> {}
        }
    }

    class PendingLaunch(mainViewModel: LauncherComponent, val detailsItem: DetailsItem, val launchY: Int, val launchView: View, val launchType: Int) {
        var finished = false
        val actionEvent = IntValueHolder()
        /**
         * The current screen id is captured once, when the launch is created.
         */
        val screenId = mainViewModel.homeScreen.currentScreenId
        /**
         * Each launch gets its own adapter, built from this launch.
         */
        val adapter = DetailsAdapter(mainViewModel, this)
    }
}
