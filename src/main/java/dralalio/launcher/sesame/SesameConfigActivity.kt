package dralalio.launcher.sesame

import android.app.Activity
import unnamed.DebugLog

class SesameConfigActivity : Activity() {

    /**
     * This runs during construction, before onCreate, so the activity finishes at once.
     */
    init {
        DebugLog.log("SESAME_CONFIG")
        finish()
    }

}
