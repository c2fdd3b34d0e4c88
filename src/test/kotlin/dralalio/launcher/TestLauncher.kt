/*
 * Gathers the set-up steps tests share, all working through Robolectric's application, its shadows
 * and the main looper. Installs go into the shadow package manager and LauncherApps, and
 * preferences are written with commit. Tests call these before startHome or the first component()
 * call, so the launcher sees them when it starts. Layout, touches and animation frames all use a
 * fixed 1080×1920 window. Waiting mixes main-looper idling, which runs posted work on the fake
 * clock, with real sleeps, because the model's Dispatchers.IO work runs on real threads.
 */
package dralalio.launcher

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import kotlinx.coroutines.Job
import android.os.Process
import android.preference.PreferenceManager
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.details.DetailsActivity
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Shared set-up for tests: apps installed as a device has them, and the launcher started as Android starts it. */
object TestLauncher {
    /**
     * A getter, so each access returns the application of the test now running rather than one
     * captured earlier.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /** The user accepted the terms on an earlier start (BOOT_STATE 1), so home shows at once. */
    fun acceptedTerms() {
        // commit writes synchronously, so both values are stored before the launcher reads them.
        prefs().edit().putBoolean("dralalio.launcher.key.ACCEPTED_TERMS", true)
            .putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    /** Installs a launchable app: in the package manager (MAIN/LAUNCHER) and in LauncherApps for this user. */
    fun installApp(packageName: String, label: String, activity: String = "$packageName.MainActivity") {
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            name = label
            nonLocalizedLabel = label
            flags = ApplicationInfo.FLAG_INSTALLED
            enabled = true
        }
        val info = ActivityInfo().apply {
            this.packageName = packageName
            name = activity
            nonLocalizedLabel = label
            applicationInfo = appInfo
            enabled = true
            exported = true
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = appInfo
            firstInstallTime = System.currentTimeMillis()
            // Equal install and update times describe a package that has never been updated.
            lastUpdateTime = firstInstallTime
        })
        val component = ComponentName(packageName, activity)
        pm.addOrUpdateActivity(info)
        // The MAIN/LAUNCHER filter is what lets queries for launchable activities find this one.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        // LauncherActivityInfo's constructor is hidden, so it is built by reflection from the
        // hidden internal info type, with no incremental-install state, for the current user.
        val internal = ReflectionHelpers.callConstructor(
            Class.forName("android.content.pm.LauncherActivityInfoInternal"),
            ReflectionHelpers.ClassParameter.from(ActivityInfo::class.java, info),
            ReflectionHelpers.ClassParameter.from(
                Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ReflectionHelpers.ClassParameter.from(android.os.UserHandle::class.java, Process.myUserHandle()))
        val launcherInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ReflectionHelpers.ClassParameter.from(android.content.Context::class.java, app),
            ReflectionHelpers.ClassParameter.from(internal.javaClass, internal))
        // After this call, LauncherApps.getActivityList for this user returns the new activity.
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), launcherInfo)
    }

    /** Installs the app of a widget provider and the provider, which the launcher may bind without asking. */
    fun installWidgetProvider(): AppWidgetProviderInfo {
        // The package is installed first, so getApplicationInfo below finds it instead of throwing
        // NameNotFoundException.
        installApp("com.example.clockwidget", "Clock Widget")
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.clockwidget", "com.example.clockwidget.Provider")
            providerInfo = ActivityInfo().apply {
                packageName = provider.packageName
                name = provider.className
                nonLocalizedLabel = "Clock Widget"
                applicationInfo = app.packageManager.getApplicationInfo(packageName, 0)
            }
        }
        shadowOf(AppWidgetManager.getInstance(app)).apply { addInstalledProvider(info); setAllowedToBindAppWidgets(true) }
        return info
    }

    /** The entry titled [title] of the settings list, laid out as the screen shows it. */
    fun settingsRow(settings: Activity, title: String): View {
        // The list is taken to be the content frame's first child; the cast fails otherwise.
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        list.measure(0, 0)
        // measure(0, 0) leaves both sizes unspecified. The 20000 px layout gives the RecyclerView
        // room to bind every row, so rows beyond one screen can be matched. first throws when no
        // row has the title.
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(android.R.id.title)?.text == title }
    }

    /** Starts HomeActivity through the launcher intent, as the system does on pressing home. */
    fun startHome(): ActivityController<HomeActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // setup takes the activity through create, start, resume and visible; idle then runs what
        // those steps posted.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun component(): LauncherComponent = LauncherApplication.getLauncherComponent(app)

    fun idle() {
        // Runs all tasks due now without moving the clock, so delayed tasks remain queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lays the window out at a phone's size, as the display does. */
    fun layout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        idle()
    }

    /** A finger's swipe up on the home list, from near its bottom to near its top. */
    fun swipeUp(home: HomeActivity) {
        layout(home)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        val down = SystemClock.uptimeMillis()
        // Events are 10 ms apart at x 540, and y falls 100 px per step: 1500 at step 0 to 500 at
        // step 10, a 1000 px swipe over 100 ms. Each event is recycled after dispatch.
        fun touch(action: Int, step: Int) = MotionEvent.obtain(down, down + step * 10L, action, 540f, 1500f - step * 100f, 0)
            .also { list.dispatchTouchEvent(it) }.recycle()
        touch(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step)
        touch(MotionEvent.ACTION_UP, 10)
        idle()
    }

    /** Opens search as the user does: from home a swipe up, then a touch on all apps' search field, whose toolbar slides in. */
    fun openSearch(home: HomeActivity) {
        // The swipe is needed only from screen 0; on any other screen the search button is taken
        // to be reachable already.
        if (component().homeScreen.currentScreenId == 0) swipeUp(home)
        layout(home)
        home.findViewById<View>(R.id.search_button).performClick()
        animate(home)
    }

    /**
     * Runs the window's view animations (the toolbar's slide): it is drawn as display frames draw it, at the
     * frame's time, while the clock moves on.
     */
    fun animate(activity: Activity) {
        // The bitmap is thrown away; the draws matter only for their effect on running animations.
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        val root = activity.window.decorView
        repeat(10) {
            // View animations read the frame time from the root's hidden AttachInfo. Setting it to
            // now before each draw lets the slide advance with the clock: ten 50 ms frames cover
            // 500 ms.
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
            root.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Lets the model's background work (Dispatchers.IO) finish and its results reach the main thread:
     *  5 s without a condition, else until it holds (at most 30 s, for slow machines). */
    fun settle(until: (() -> Boolean)? = null) {
        // The deadline uses the wall clock, because the IO threads run in real time while the
        // looper's clock does not.
        val end = System.currentTimeMillis() + if (until == null) 5_000 else 30_000
        // The loop always idles at least once and checks the condition after each idle. The 20 ms
        // sleep gives the IO threads real time to run. Without a condition the loop runs the full
        // 5 s. A timeout does not fail; the caller's assertion reports it.
        do {
            idle()
            if (until?.invoke() == true) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        idle()
    }

    /** The model's background work is done: the app sync and its change dispatch, which returns to home. */
    fun modelIdle() = component().coroutineContext[Job]!!.children.none { it.isActive }

    /** Waits until [until] holds, longer than one settle when the machine is busy. */
    fun await(until: () -> Boolean) {
        // This allows up to four 30 s settles, each returning once the condition holds. A
        // condition that is already true costs no waiting.
        repeat(4) { if (!until()) settle(until) }
    }

    /** Opens the details screen of an installed app as a long-press on its row does (home started). */
    fun openAppDetails(home: HomeActivity, packageName: String): ActivityController<DetailsActivity> {
        val model = component()
        // Waits until the model has loaded the app; first below throws if it never appears.
        settle { model.saveSystem.getAppItemInfos().any { it.packageUser.packageName == packageName } }
        val item = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == packageName }
        // Robolectric records the activity launchFrom starts instead of running it. The intent is
        // taken from home's shadow, and DetailsActivity is built from it by hand.
        model.detailsManager.launchFrom(home.window.decorView, unnamed.InfoHsi(model, item), item)
        idle()
        val intent = shadowOf(home).nextStartedActivity
        // The extra 5 s settle lets the details screen's background loading finish before the
        // controller is returned.
        return Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().also { settle() }
    }
}
