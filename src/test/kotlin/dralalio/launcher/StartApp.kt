/*
 * Starts the launcher the way a device does and reports what it shows. It installs five launchable
 * apps, resolves the HOME+LAUNCHER intent to the activity class the manifest names, and sets that
 * activity up. It then advances the main looper three simulated seconds. The window is laid out
 * and its texts printed, then drawn over the wallpaper into a 1080×1920 PNG. If the terms button
 * is present, it is clicked, the test waits for the model to hold the five apps, and the texts are
 * printed again. show and the bitmap share the same fixed phone size.
 */
package dralalio.launcher

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README), not a test: surefire leaves it out unless named with -Dtest=StartApp.
 * Robolectric creates the manifest's application; the launcher intent is resolved through the package
 * manager and its activity is started as a device would. Prints the texts the screen shows and saves a
 * picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A few launchable apps, as a device has them.
        listOf("Calendar", "Camera", "Mail", "Maps", "Music").forEach { TestLauncher.installApp("com.example.${it.lowercase()}", it) }
        // The package restriction together with both categories limits resolution to this app's
        // own entry activity. resolveActivity yields null when the manifest declares none, and
        // error() then stops the run.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launch, 0)?.activityInfo
            ?: error("No launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // idleFor moves the fake clock, so three one-second steps run everything posted with
        // delays up to three seconds.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }

        val root = activity.window.decorView
        // The window must be measured and laid out before the draw below; otherwise its views have
        // zero size and nothing is drawn.
        show(activity, root)

        // The window is transparent over the wallpaper (windowShowWallpaper), so the wallpaper is drawn
        // first: the one set, else black, as the system shows when none is set.
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        // peekDrawable returns null when no wallpaper is set, and the black fill then remains. The
        // drawable is stretched to the full bitmap.
        WallpaperManager.getInstance(app).peekDrawable()?.apply { setBounds(0, 0, 1080, 1920); draw(canvas) }
        root.draw(canvas)
        val out = File("target/start.png")
        // The path is relative to the working directory, so its target folder is created if
        // missing.
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture of the window: ${out.absolutePath} ==")

        // First start: the terms are accepted as a user does, and home shows (its texts are printed; the
        // terms' slide-away view animation does not run without a display, so the picture is of the first screen).
        root.findViewById<View>(R.id.button_positive)?.let {
            it.performClick()
            // Five is the number of apps installed above. settle gives up after 30 s without
            // failing.
            TestLauncher.settle { TestLauncher.component().saveSystem.getAppItemInfos().size >= 5 }
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }
            show(activity, root)
        }
    }

    /**
     * EXACTLY specs force the tree to the phone size whatever its content asks for.
     */
    private fun show(activity: Activity, root: View) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("== ${activity.javaClass.simpleName}: texts on screen ==")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // GONE and INVISIBLE branches are both skipped. A view's own text prints before its
        // children's, in depth-first order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && !view.text.isNullOrBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
