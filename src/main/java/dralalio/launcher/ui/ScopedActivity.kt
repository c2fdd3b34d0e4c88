package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * Activity coroutines run on MainScope, the main dispatcher.
 */
abstract class ScopedActivity : AppCompatActivity(),
        CoroutineScope {

    private val coroutineScope: CoroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun onStop() {
        // Cancelling here ends every coroutine launched from this activity once it stops; the
        // scope itself stays usable after a restart.
        coroutineContext.cancelChildren()
        super.onStop()
    }

}
