package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import unnamed.NoNetworkView
import unnamed.Product
import unnamed.PurchaseFailedPresenter
import unnamed.PurchaseModel

/**
 * The Pro screen: shows the products and the Pro state, starts the store's purchase flow, and
 * shows why Pro could not be had (no network, failed verification, the store's answer).
 */
class PurchaseProActivity : AppCompatActivity(), PurchaseModel.EntitlementsListener, PurchaseModel.PurchaseListener {
    private lateinit var mainViewModel: LauncherComponent
    private lateinit var purchaseModel: PurchaseModel
    private lateinit var noNetworkView: NoNetworkView
    private lateinit var failedPresenter: PurchaseFailedPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel = LauncherApplication.getLauncherComponent(this)
        purchaseModel = mainViewModel.dataBinder
        setContentView(R.layout.activity_purchase_pro)
        noNetworkView = NoNetworkView(this, mainViewModel.internetManager)
        failedPresenter = PurchaseFailedPresenter(this, purchaseModel)
        findViewById<View>(R.id.purchase_iap).setOnClickListener { purchaseModel.launchPurchase(this, Product.PRO_IAP) }
        findViewById<View>(R.id.purchase_sub).setOnClickListener { purchaseModel.launchPurchase(this, Product.PRO_SUB) }
    }

    override fun onStart() {
        super.onStart()
        purchaseModel.addListener(this, false)
        purchaseModel.addPurchaseListener(this, false)
        render()
    }

    override fun onStop() {
        purchaseModel.removeListener(this)
        purchaseModel.removePurchaseListener(this)
        super.onStop()
    }

    override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) = render()

    override fun onPurchaseStateChanged() = render()

    private fun render() {
        val hasPro = purchaseModel.currentEntitlements().hasPro()
        val status = findViewById<TextView>(R.id.pro_status)
        status.text = getString(if (hasPro) R.string.purchase_pro_active else R.string.purchase_pro_locked)
        purchaseModel.lastBillingError?.let {
            status.append("\n")
            status.append(getString(R.string.purchase_store_unavailable, it.message))
        }
        val connected = mainViewModel.internetManager.isConnected
        setProductButton(R.id.purchase_iap, Product.PRO_IAP, R.string.purchase_product_iap, !hasPro && connected)
        setProductButton(R.id.purchase_sub, Product.PRO_SUB, R.string.purchase_product_sub, !hasPro && connected)
        when {
            !connected -> noNetworkView.show()
            else -> failedPresenter.show()
        }
    }

    private fun setProductButton(id: Int, product: Product, label: Int, visible: Boolean) {
        val button = findViewById<TextView>(id)
        button.visibility = if (visible) View.VISIBLE else View.GONE
        val price = purchaseModel.skuDetails[product]?.price ?: getString(R.string.purchase_price_unknown)
        button.text = getString(label, price)
    }

    companion object {
        fun launch(mainViewModel: LauncherComponent, activity: Activity) {
            activity.startActivity(Intent(activity, PurchaseProActivity::class.java))
        }
    }
}
