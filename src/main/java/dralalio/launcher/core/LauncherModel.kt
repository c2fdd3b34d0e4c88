/*
 * Base of the model chain: a main-thread coroutine scope tied to one Job, shared config values and
 * application-level components built from them. Components may register ModelDestroyedListener
 * callbacks. onModelDestroyed notifies them in registration order, then cancels the Job and closes
 * the database, so nothing may use either after teardown.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.backend.model.common.createSerialModule
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.FontManager
import dralalio.launcher.util.SimilarLetterGrouping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import unnamed.ProfileHelper
import unnamed.EventLogger
import unnamed.HomeEvents
import unnamed.InternetManager
import unnamed.OverlayQueue
import unnamed.StatsStore
import kotlin.coroutines.CoroutineContext

open class LauncherModel(
    config: LauncherComponent.LaunchConfig
) : CoroutineScope, ModelDestroyedListener {
    private val coroutineJobHolder = CoroutineJobHolder()
    /**
     * The getter builds a new context on each access, but always with the same Job, so cancelling
     * that Job cancels every coroutine launched through this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.plus(coroutineJobHolder.job)

    /**
     * Listeners are notified in the order they were added; duplicates are not filtered, so a
     * listener registered twice is called twice.
     */
    private val modelDestroyedListeners = arrayListOf<ModelDestroyedListener>()
    fun addModelDestroyedListener(modelDestroyedListener: ModelDestroyedListener) {
        modelDestroyedListeners.add(modelDestroyedListener)
    }

    /**
     * Initialisers run top to bottom during the base constructor, and several components receive
     * this while subclass properties are still unset, so they must not touch subclass members
     * while being built.
     */
    val similarLetterGrouping = SimilarLetterGrouping(config)
    val context: Context = config.context
    val database: DataBase = config.database
    val sharedPreferences: SharedPreferences = config.sharedPreferences
    val remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig = config.remoteConfig

    val statsStore = StatsStore()

    /**
     * The serializers module from createSerialModule is registered here, so encoding and decoding
     * through this instance can use it.
     */
    val json = kotlinx.serialization.json.Json {
        serializersModule = createSerialModule()
    }

    // Application-level components.
    val internetManager = InternetManager(context, this)
    val tasks = HomeEvents()
    val overlayQueue = OverlayQueue()
    val fontManager = FontManager(context, sharedPreferences)
    val eventLogger = EventLogger(config, this)
    val dimensionUnits = DimensionUnits(config)
    val profileHelper = ProfileHelper.getInstance(context)
    val iconManager = IconLoader(config, profileHelper)

    override fun onModelDestroyed() {
        for (modelDestroyedListener: ModelDestroyedListener in modelDestroyedListeners) {
            modelDestroyedListener.onModelDestroyed()
        }
        // Cancelled and closed only after all listeners have been notified, so they can still use
        // the scope and the database.
        coroutineJobHolder.job.cancel()
        database.close()
    }
}
