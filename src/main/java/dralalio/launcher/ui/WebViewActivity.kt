/*
 * Shows one of five HTML string resources in a WebView, chosen by an int extra, with the matching
 * string as the window title. Unknown types and WebView failures are logged, and the activity then
 * closes; the action bar's up arrow acts as back.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException
import unnamed.logContextInfo
import unnamed.logError

class WebViewActivity : AppCompatActivity() {
    companion object {
        /**
         * Callers must put one of the TYPE constants under this key.
         */
        const val INTENT_EXTRA_TYPE = "dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE"

        const val TYPE_PRIVACY_POLICY: Int = 1
        const val TYPE_TERMS_OF_SERVICE: Int = 2
        const val TYPE_FAQ: Int = 3
        const val TYPE_TIPS: Int = 4
        const val TYPE_LICENSES: Int = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra yields -1, which falls into the else branch: it is logged and the
        // activity closes.
        val type = intent.getIntExtra(INTENT_EXTRA_TYPE, -1)

        val (titleRes, dataRes) = when (type) {
            TYPE_PRIVACY_POLICY -> Pair(R.string.terms_privacy_policy, R.string.privacy_policy_text)
            TYPE_TERMS_OF_SERVICE -> Pair(
                R.string.terms_terms_of_service,
                R.string.terms_of_service_text
            )
            TYPE_FAQ -> Pair(R.string.pref_faq, R.string.faq_text)
            TYPE_TIPS -> Pair(R.string.pref_tips, R.string.tips_text)
            TYPE_LICENSES -> Pair(R.string.pref_licenses, R.string.licenses_text)
            else -> {
                logError(SwitchCaseException(type))

                finish()
                return
            }
        }

        title = getString(titleRes)

        try {
            // The WebView is built with the application context and given the resource text as
            // HTML with a null encoding; any exception while creating or loading it is logged
            // together with context info, and the activity closes.
            setContentView(
                WebView(applicationContext).apply {
                    loadData(getString(dataRes), "text/html", null)
                }
            )
        } catch (e: Exception) {
            logContextInfo(this)
            logError(e)

            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home triggers back navigation, and the result of the superclass call is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
