/*
 * Resolves, renders and badges launcher icons, and keeps the icon settings read from shared
 * preferences. An activity icon comes from a caller-supplied drawable, else the icon pack, then
 * the manifest round icon, then the system icon at iconDensity. renderIcon draws the chosen icon
 * onto a square bitmap, and for another user profile it is badged before being wrapped in an
 * IconSnapshot. The icon pack is loaded lazily once and reused; setIconPack stores new
 * preferences, drops the cached pack and categories and starts an app refresh.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import android.view.View

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IconSnapshot

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

import unnamed.ErrorLogger
import unnamed.ProfileHelper
import unnamed.RefreshAllAppsTask

/**
 * Manages icon loading, resolution, caching, and transformation.
 */
class IconLoader(
    private val mainViewModel: LauncherComponent.LaunchConfig,
    private val userManager: ProfileHelper
) {

    private val context = mainViewModel.context
    private val packageManager = context.packageManager

    /**
     * Computed once at construction from the stored size type, so it must be declared after
     * context, which the lookup reads, and before iconDensity, which is derived from it.
     */
    var iconSize: Int = getDimensionForSizeType(getIconSizeType())
    var iconDensity: Int = closestDensity(iconSize)

    /**
     * Holds categories only for the pack named by the ICON_PACK_PACKAGE preference; the getter and
     * setter below compare package names, so a list for another pack is neither returned nor
     * stored.
     */
    private var cachedCategories: List<IconCategory>? = null
    private var loadedIconPack: IconPack? = null
    /**
     * Set by the first getIconPack call, so an absent or failed pack (null) is remembered too;
     * setIconPack resets it to force a reload.
     */
    private var iconPackLoaded: Boolean = false

    private fun clearCachedCategories() {
        cachedCategories = null
    }

    fun getIconSizeType(): Int =
        mainViewModel.sharedPreferences.getInt(
            "dralalio.launcher.key.ICON_SIZE_TYPE",
            context.getResources().getInteger(R.integer.default_icon_size_type)
        )

    fun getIconPack(): IconPack? {
        if (!iconPackLoaded) {
            iconPackLoaded = true
            // Any exception while reading the pack's app filter is swallowed, leaving the pack
            // null until the next setIconPack.
            loadedIconPack = getIconPackPackage()?.let { pkg ->
                try {
                    IconPackManager.loadAppFilter(context, pkg)
                } catch (e: Exception) {
                    null
                }
            }
        }
        return loadedIconPack
    }

    fun getIconPackPackage(): String? =
        mainViewModel.sharedPreferences.getString(
            "dralalio.launcher.key.ICON_PACK_PACKAGE", null
        )

    fun getUseRoundIcons(): Boolean =
        mainViewModel.sharedPreferences.getBoolean(
            "dralalio.launcher.key.USE_ROUND_ICONS", false
        )

    fun applyIconSize(view: View) {
        // Views get about 92% of iconSize, e.g. 48 px becomes 44 px after truncation.
        setViewIconSize(view, (iconSize * 0.9167).toInt())
    }

    fun getDimensionForSizeType(sizeType: Int): Int {
        val resource = when (sizeType) {
            0 -> R.dimen.app_icon_size_1
            1 -> R.dimen.app_icon_size_2
            2 -> R.dimen.app_icon_size_3
            3 -> R.dimen.app_icon_size_4
            4 -> R.dimen.app_icon_size_5
            5 -> R.dimen.app_icon_size_6
            else -> -1
        }
        return context.getResources().getDimensionPixelSize(resource)
    }

    fun getSizeTypeName(index: Int): String {
        val resId = when (index) {
            0 -> R.string.icon_size_type_smallest
            1 -> R.string.icon_size_type_smaller
            2 -> R.string.icon_size_type_small
            3 -> R.string.icon_size_type_medium
            4 -> R.string.icon_size_type_large
            5 -> R.string.icon_size_type_larger
            else -> throw Resources.NotFoundException()
        }
        return context.getString(resId)
    }

    /**
     * Returns the smallest density whose 48dp baseline is at least size pixels. For size 96:
     * 640→192, 480→144 and 320→96 pass, 240→72 fails, so 320 is returned. Sizes over 192 match
     * nothing and keep the initial 640.
     */
    fun closestDensity(size: Int): Int {
        val densities = intArrayOf(120, 160, 213, 240, 320, 480, 640)
        val MDPI = 160
        var densityDpi = densities[densities.size - 1]
        // Walks from high to low so the smallest density whose 48dp icon still covers the size wins
        for (i in densities.indices.reversed()) {
            val value = densities[i]
            val scaledSize = 48f * value / MDPI
            if (scaledSize >= size) {
                densityDpi = value
            }
        }
        return densityDpi
    }

    /**
     * A non-null caller drawable skips every lookup and is only rendered and badged. Otherwise the
     * order is icon pack, manifest round icon (only if allowRoundIcon), then the system icon at
     * iconDensity; null is returned when all fail.
     */
    fun loadActivityIcon(
        activityInfo: LauncherActivityInfo,
        iconPack: IconPack?,
        decorator: IconDecorator?,
        drawable: Drawable?,
        allowRoundIcon: Boolean
    ): IconSnapshot? {
        var icon = drawable
        val componentName = activityInfo.getComponentName()
        var isDefaultDrawable = false
        if (icon == null) {
            if (iconPack != null) {
                icon = iconPack.findDrawable(componentName)
                if (icon == null) {
                    // A pack is active but has no entry for this component, the only case in which
                    // the decorator is applied below.
                    isDefaultDrawable = true
                }
            }

            if (icon == null && allowRoundIcon) {
                icon = this.getRoundIconFromManifest(componentName)
            }

            if (icon == null) {
                try {
                    icon = activityInfo.getIcon(iconDensity)
                } catch (e: Resources.NotFoundException) {
                    ErrorLogger.logError(e)
                }
            }

            if (isDefaultDrawable && icon != null && decorator != null) {
                icon = decorator.decorate(icon)
            }

            if (icon == null) {
                return null
            }
        }
        return createBadgedIcon(icon, activityInfo.getUser())
    }

    /**
     * Draws the drawable centred on a square bitmap with side R.dimen.app_icon_size, keeping its
     * aspect ratio and optionally shrinking it by the IconScaler factor.
     */
    private fun renderIcon(drawable: Drawable, applyScale: Boolean): Bitmap {
        val intrinsicHeight = drawable.getIntrinsicHeight().toFloat()
        // Width-to-height ratio; a non-positive intrinsic height is treated as square.
        val ratio = if (intrinsicHeight > 0f) drawable.getIntrinsicWidth() / intrinsicHeight else 1.0f
        val systemIconSize = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size)
        // For a 200×100 drawable (ratio 2) and a 48 px side, width stays 48 and height becomes 24.
        val width = if (ratio < 1.0f) (systemIconSize * ratio).toInt() else systemIconSize
        val height = if (ratio > 1.0f) (systemIconSize / ratio).toInt() else systemIconSize

        if (drawable is PaintDrawable) {
            drawable.setIntrinsicWidth(width)
            drawable.setIntrinsicHeight(height)
        } else if (drawable is BitmapDrawable) {
            val bitmap = drawable.getBitmap()
            if (bitmap != null && bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                val resources = context.getResources()
                drawable.setTargetDensity(resources.getDisplayMetrics())
            }
        }

        val bitmap = Bitmap.createBitmap(systemIconSize, systemIconSize, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)

        val scale = if (applyScale) {
            IconScaler.forSize(systemIconSize).scaleFor(drawable)
        } else {
            1.0f
        }

        // Scaling is set around the centre before bounds are applied, so a factor below 1 leaves
        // an even margin on every side.
        c.scale(scale, scale, (systemIconSize / 2).toFloat(), (systemIconSize / 2).toFloat())

        // Fits the drawable inside the canvas: with ratio 2 on a 48 px canvas, targetHeight is 24
        // and top is 12, giving bounds 0,12,48,36.
        if (ratio == 1.0f) {
            drawable.setBounds(0, 0, c.getWidth(), c.getHeight())
        } else if (ratio > 1.0f) {
            val targetHeight = c.getHeight() / ratio
            val top = ((c.getHeight() - targetHeight) / 2).toInt()
            drawable.setBounds(0, top, c.getWidth(), top + targetHeight.toInt())
        } else if (ratio < 1.0f) {
            val targetWidth = c.getWidth() * ratio
            val left = ((c.getWidth() - targetWidth) / 2).toInt()
            drawable.setBounds(left, 0, left + targetWidth.toInt(), c.getHeight())
        }

        drawable.draw(c)
        return bitmap
    }

    /**
     * A null handle or the current user's handle keeps the plain bitmap; other profiles get the
     * platform user badge, falling back to the plain bitmap if conversion yields null.
     */
    fun createBadgedIcon(drawable: Drawable, handle: UserHandle?, applyScale: Boolean = true): IconSnapshot {
        val bitmap = this.renderIcon(drawable, applyScale)
        val badgedBitmap = if (handle == null || handle == userManager.currentUserHandle()) {
            bitmap
        } else {
            val badged = IconBitmapHelper.toBitmap(
                packageManager.getUserBadgedIcon(SizedBitmapDrawable(bitmap), handle)
            )
            if (badged != null) badged else bitmap
        }
        return IconSnapshot(badgedBitmap)
    }

    /**
     * Reads the package's compiled manifest and returns the roundIcon at iconDensity. Only tags
     * with an icon attribute count: the application tag supplies a fallback, and the activity or
     * activity-alias named like the component's class overrides it and ends the scan. Any lookup
     * or parse failure yields null.
     */
    private fun getRoundIconFromManifest(name: ComponentName): Drawable? {
        val attrs = HashMap<String, String>()
        try {
            val applicationResources = packageManager.getResourcesForApplication(name.packageName)
            val parser = applicationResources.getAssets().openXmlResourceParser("AndroidManifest.xml")
            var roundIconPath: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    val tagName = parser.getName()
                    val attrCount = parser.getAttributeCount()
                    for (i in 0..<attrCount) {
                        val attributeName = parser.getAttributeName(i)
                        val attributeValue = parser.getAttributeValue(i)
                        // Attributes are keyed by name without namespace and collected per start
                        // tag, then cleared before the next tag.
                        attrs.put(attributeName, attributeValue)
                    }
                    if (attrs.containsKey("icon")) {
                        if (tagName == "application") {
                            roundIconPath = attrs.get("roundIcon")
                        } else if ((tagName == "activity" || tagName == "activity-alias") &&
                            attrs.containsKey("name") && attrs.get("name") == name.getClassName()
                        ) {
                            roundIconPath = attrs.get("roundIcon")
                            break
                        }
                    }
                    attrs.clear()
                }
            }
            parser.close()
            if (roundIconPath != null) {
                // The value must be '@' followed by a decimal resource id; any other form throws
                // one of the exceptions caught below, giving null.
                val roundIconId = roundIconPath.substring(1).toInt()
                return applicationResources.getDrawableForDensity(roundIconId, iconDensity, null)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Resources.NotFoundException) {
        } catch (e: IOException) {
        } catch (e: XmlPullParserException) {
        } catch (e: NumberFormatException) {
        } catch (e: IndexOutOfBoundsException) {
        }
        return null
    }

    /**
     * resourceName is a full resource name, so no default type or package is passed; an unknown
     * name gives id 0, and the resulting lookup failure, like any exception, returns null.
     */
    fun loadShortcutIcon(iconRes: Intent.ShortcutIconResource, density: Int): Drawable? {
        try {
            val res = packageManager.getResourcesForApplication(iconRes.packageName)
            if (res != null) {
                val id = res.getIdentifier(iconRes.resourceName, null, null)
                return res.getDrawableForDensity(id, density, null)
            }
        } catch (e: Exception) {
        }
        return null
    }

    fun getCachedCategories(iconPackAbstract: IconPackBase): List<IconCategory>? {
        return if (getIconPackPackage() == iconPackAbstract.packageName) {
            cachedCategories
        } else {
            null
        }
    }

    fun setCachedCategories(iconPackAbstract: IconPackBase, cachedIconCategories: List<IconCategory>) {
        if (getIconPackPackage() == iconPackAbstract.packageName) {
            cachedCategories = cachedIconCategories
        }
    }

    /**
     * Resetting the flag does not clear loadedIconPack itself; the new pack is only read on the
     * next getIconPack call.
     */
    fun setIconPack(mainViewModel: LauncherComponent, pkg: String?, label: String?) {
        iconPackLoaded = false
        mainViewModel.sharedPreferences.edit()
            .putString("dralalio.launcher.key.ICON_PACK_PACKAGE", pkg)
            .putString("dralalio.launcher.key.ICON_PACK_LABEL", label)
            .apply()
        clearCachedCategories()
        RefreshAllAppsTask(mainViewModel, 2)
    }

    /**
     * Width and height get the same value; the view must already have layout parameters.
     */
    fun setViewIconSize(view: View, height: Int = iconSize) {
        val params = view.getLayoutParams()
        params.height = height
        params.width = height
        view.setLayoutParams(params)
    }

    /**
     * Equality and hash depend only on the size type. The useDefaultLabel flag changes only the label
     * text.
     */
    class IconSizeOption(
        private val mainViewModel: LauncherComponent,
        private val iconSizeType: Int
    ) {
        private var useDefaultLabel = false

        fun getSizeType(): Int = iconSizeType

        /**
         * Options of the same size type are equal even if only one shows the default label.
         */
        override fun equals(other: Any?): Boolean {
            return this === other || (other is IconSizeOption && this.iconSizeType == other.getSizeType())
        }

        override fun hashCode(): Int = iconSizeType

        /**
         * With the flag set, the size name is inserted into the default-label format string.
         */
        override fun toString(): String {
            return if (this.useDefaultLabel) {
                mainViewModel.context.getString(
                    R.string.icon_size_type_default_string,
                    mainViewModel.iconManager.getSizeTypeName(iconSizeType)
                )
            } else {
                mainViewModel.iconManager.getSizeTypeName(iconSizeType)
            }
        }

        fun setUseDefaultLabel(useDefaultLabel: Boolean) {
            this.useDefaultLabel = useDefaultLabel
        }
    }

    /**
     * Reports the bitmap's own pixel size as intrinsic size, so getUserBadgedIcon sees the
     * rendered bitmap's exact dimensions.
     */
    private class SizedBitmapDrawable(bitmap: Bitmap) : BitmapDrawable(null, bitmap) {
        override fun getIntrinsicHeight(): Int = getBitmap().getHeight()
        override fun getIntrinsicWidth(): Int = getBitmap().getWidth()
    }

    /**
     * Converts drawables to bitmaps and bitmaps to and from PNG bytes.
     */
    companion object IconBitmapHelper {

        /**
         * Bitmap-backed drawables return their existing bitmap; others are drawn into a new ARGB
         * bitmap of their intrinsic size, or 1×1 when either dimension is not positive.
         */
        fun toBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) return null
            if (drawable is BitmapDrawableWrapper) return drawable.wrappedBitmap()
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (bitmap != null) return bitmap
            }
            val bitmap: Bitmap?
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
                drawable.draw(canvas)
                return bitmap
            }
            return null
        }

        fun toPngBytes(bitmap: Bitmap): ByteArray? {
            try {
                // Starts with room for uncompressed ARGB data, width × height × 4 bytes; a 48×48
                // bitmap reserves 9216 bytes.
                val baos = ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                baos.flush()
                baos.close()
                return baos.toByteArray()
            } catch (e: IOException) {
                ErrorLogger.logWarning(e, "Could not write bitmap")
                return null
            }
        }

        /**
         * Null input, undecodable bytes or a decoder exception give null; a decoded bitmap is
         * wrapped in BitmapDrawableWrapper, which toBitmap unwraps directly.
         */
        fun fromPngBytes(bs: ByteArray?): BitmapDrawableWrapper? {
            if (bs == null) {
                return null
            } else {
                var bitmap: Bitmap? = null
                try {
                    bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size, null)
                } catch (e: Exception) {
                }
                return if (bitmap != null) BitmapDrawableWrapper(bitmap) else null
            }
        }
    }
}
