/*
 * Icon pack backed by a map from ComponentName.toString() keys to drawable names, each loaded
 * through IconPackBase.loadDrawable; it also creates the IconDecorator used for unmapped
 * components.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable

import dralalio.launcher.core.LauncherModel

class IconPack(
    context: Context,
    packageName: String,
    private val icons: Map<String, String>,
    val iconBack: String?,
    val iconUpon: String?,
    val iconMask: String?,
    val scale: Float
) : IconPackBase(context, packageName) {

    fun findDrawable(componentName: ComponentName): Drawable? {
        val resourceName = icons.get(componentName.toString())
        return if (resourceName != null) this.loadDrawable(resourceName) else null
    }

    fun createDecorator(model: LauncherModel): IconDecorator {
        return IconDecorator(this, model)
    }
}
