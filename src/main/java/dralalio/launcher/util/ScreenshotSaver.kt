/*
 * Saves a screenshot of a view as a PNG in the app's external Pictures directory. The constructor
 * draws the view into a bitmap on the calling thread. It then starts a coroutine on the IO
 * dispatcher that writes the file and toasts the result on the main thread.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.text.format.DateFormat
import android.view.View
import android.widget.Toast
import dralalio.launcher.core.LauncherComponent
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ErrorToaster

class ScreenshotSaver(val mainViewModel: LauncherComponent, scope: CoroutineScope, view: View) {
    private val appContext: Context
        get() = mainViewModel.context

    init {
        // create bitmap screen capture
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The view is drawn before the coroutine starts, so the image shows the view as it is at
        // construction.
        view.draw(canvas)

        scope.launch(Dispatchers.IO) {
            val sdCardRootDir: File? = mainViewModel.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val directory = File(sdCardRootDir.toString()).apply { mkdirs() }
            // The timestamp goes down to seconds, so two saves in the same second get the same
            // name, and the later one replaces the earlier.
            val mPath = "Screenshot_" + DateFormat.format("yy-MM-dd_HH:mm:ss", Calendar.getInstance()) + ".png"
            val imageFile = File(directory, mPath)

            if (imageFile.exists()) {
                imageFile.delete()
            }

            try {
                FileOutputStream(imageFile).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()
                }

                // Toasts are shown on the main dispatcher; the write itself stays on IO.
                withContext(Dispatchers.Main) {
                    val abspath = directory.absolutePath
                    val toast = Toast.makeText(appContext, "created $mPath in $abspath", Toast.LENGTH_SHORT)
                    toast.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()

                withContext(Dispatchers.Main) {
                    ErrorToaster.showError(appContext)
                }
            }
        }
    }
}
