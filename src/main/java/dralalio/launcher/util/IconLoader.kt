package dralalio.launcher.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.icon.InsetBitmapDrawable
import dralalio.launcher.sesame.CircleIconDrawable
import dralalio.launcher.sesame.LetterCircleDrawable
import dralalio.launcher.sesame.PaddedDrawable
import ninja.sesame.lib.bridge.v1.SesameShortcut

/**
 * Loads shortcut icons from `content` and `android.resource` URIs, falling back to a letter
 * drawable or a link icon.
 */
object IconLoader {

    /**
     * Loads the icon of a Sesame shortcut.
     */
    fun loadShortcutIcon(context: Context, shortcut: SesameShortcut, circleColor: Int, computeForegroundColor: () -> Int): Drawable {
        return loadIcon(context, shortcut.iconUri, shortcut.plainLabel, circleColor, computeForegroundColor);
    }

    /**
     * Loads a drawable from [uri]; if that fails, draws a letter of [label], else a link icon.
     */
    fun loadIcon(context: Context, uri: Uri?, label: CharSequence, circleColor: Int = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color), computeColor: () -> Int): Drawable {
        // Any exception while loading, such as an unknown package, a bad path or an unreadable
        // image, gives null. The label letter or the link icon is then used instead.
        val d: Drawable? = if (uri == null) null else try {
            when (uri.scheme) {
                "content" -> {
                    context.contentResolver.let{ MediaStore.Images.Media.getBitmap(it, uri) }?.let {
                        InsetBitmapDrawable(it, 11.0f / 12.0f)
                    }
                }
                "android.resource" -> loadResourceDrawable(context, uri)?.let {
                    // With commonIcon=true the resource is drawn inside a CircleIconDrawable with
                    // the computed color on circleColor. mutate() keeps those changes from reaching
                    // other users of the same drawable.
                    if (uri.getBooleanQueryParameter("commonIcon", false)) {
                        CircleIconDrawable(context,
                            DrawableCompat.wrap(it).mutate(),
                            computeColor.invoke(),
                            circleColor
                        )
                    } else {
                        PaddedDrawable(it, 11.0f / 12.0f)
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }

        // Fallback order: the loaded drawable, then the first letter of label if initialOrNull
        // gives one, then the link icon.
        return d ?: label.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.let { letter ->
            LetterCircleDrawable(
                context,
                letter
            )
        }
        ?: CircleIconDrawable(context,
            context.getDrawable(R.drawable.ic_baseline_link_24px)!!,
            computeColor.invoke()
        )
    }

    private fun loadResourceDrawable(context: Context, uri: Uri): Drawable? {
        // The authority of an android.resource URI is the package name. Without one, nothing is
        // loaded.
        val packageName: String = uri.authority ?: return null

        // get the remote package context, if we can
        val packageContext: Context = getPackageContext(context, uri, packageName)

        // get the drawable with the specified name, if we can
        return ContextCompat.getDrawable(packageContext, resolveResourceId(packageContext, uri))
    }

    private fun resolveResourceId(packageContext: Context, uri: Uri): Int {
        return when (uri.pathSegments.size) {
            1 -> parseNumericId(uri)
            2 -> lookupResourceId(packageContext, uri)
            else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
        }
    }

    private fun getPackageContext(context: Context, uri: Uri, packageName: String): Context {
        // The app's own package uses the given context directly, without createPackageContext.
        if (packageName == context.packageName) {
            return context
        }
        return try {
            context.createPackageContext(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // When the package is not found, the own context is used only if
            // containsText(packageName, own package name) holds. Otherwise it throws.
            if (!packageName.contains(context.packageName)) {
                throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for: $uri", e)
            }
            context
        }
    }

    //--------------------
    // Numeric Uri Parsing
    //--------------------

    private fun parseNumericId(uri: Uri): Int {
        val pathSegments = uri.pathSegments
        return try {
            // A first segment that is not a number is rethrown as IllegalArgumentException, the
            // same type as the other format errors.
            pathSegments[0].toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Unrecognized Uri format: $uri", e)
        }
    }

    //----------------------
    // Resource Id Retrieval
    //----------------------

    private fun lookupResourceId(context: Context, uri: Uri): Int {
        val pathSegments = uri.pathSegments
        val packageName = uri.authority
        val type = pathSegments[0]
        val entryName = pathSegments[1]
        var id = context.resources.getIdentifier(entryName, type, packageName)
        // fall back to the framework's resources
        if (id == 0) {
            id = Resources.getSystem().getIdentifier(entryName, type, "android")
        }
        // Zero from both lookups means the resource was not found. require then throws
        // IllegalArgumentException.
        require(id != 0) { "Failed to find resource id for: $uri" }
        return id
    }
}
