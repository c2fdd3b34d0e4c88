/*
 * Error view shown on the purchase screen when there is no network; it displays the icon and a
 * no-network title.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.DeviceInfo

class NoNetworkView(activity: PurchaseProActivity, private val internetManager: InternetManager) :
    ErrorView(activity) {

    override fun showContent() {
        iconView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        titleView.text = activity.getText(R.string.error_no_network)

        // Only when DeviceInfo.isLollipop is true is the extra button shown; clicking it asks
        // internetManager to open the Wi-Fi settings.
        if (DeviceInfo.isLollipop) {
            buttonView.visibility = View.VISIBLE
            buttonView.text = activity.getText(R.string.error_no_network_button)
            buttonView.setOnClickListener {
                internetManager.openWifiSettings()
            }
        }
    }

}
