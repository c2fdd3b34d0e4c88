/*
 * Shows the result of an asynchronous integration request in a two-state preference: checked on
 * success, unchecked on failure.
 */
package dralalio.launcher.sesame

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete

class IntegrationCallback(private val preference: TwoStatePreference) : IntegrationOnComplete {

    override fun onComplete(success: Boolean) {
        preference.checked = success
    }

}
