package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle
import unnamed.DebugLog

class SesameConfigActivity : Activity() {

    /**
     * The activity finishes as soon as it is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.log("SESAME_CONFIG")
        finish()
    }

}
