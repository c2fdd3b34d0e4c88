/*
 * Builds PinnedShortcut objects from the shortcut XML that launcher activities reference in their
 * manifest meta-data. The first overload queries every launcher activity and concatenates each
 * one's results. The second overload opens the app's resources and walks the XML with a pull
 * parser. It gathers shortcut, intent and categories tags into ParsedShortcut objects. A shortcut
 * is kept only when its closing tag is reached and it has at least one intent. Any failure stops
 * the walk and returns what was collected so far.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import dralalio.launcher.core.LauncherModel
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the shortcuts that launcher activities declare in their manifest (meta-data
 * android.app.shortcuts), for devices without LauncherApps shortcuts (before API 25).
 */
object ShortcutParser {
    /**
     * This namespace is used for every attribute lookup, so attributes outside it are never read.
     */
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    /** The declared shortcuts of every launcher activity of the current profile. */
    fun parseShortcuts(level0: LauncherModel): List<PinnedShortcut> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Each activity is parsed by its own call, which catches its own exceptions. One app's
        // failure therefore leaves the other apps' shortcuts in the result.
        return level0.context.packageManager.queryIntentActivities(launcher, 0).flatMap {
            parseShortcuts(level0, ComponentName(it.activityInfo.packageName, it.activityInfo.name))
        }
    }

    fun parseShortcuts(level0: LauncherModel, component: ComponentName): List<PinnedShortcut> {
        val pm = level0.context.packageManager
        val shortcuts = ArrayList<PinnedShortcut>()
        try {
            // A missing meta-data bundle and a missing key both give 0, and 0 means there is no
            // shortcut XML.
            val xmlRes = pm.getActivityInfo(component, PackageManager.GET_META_DATA).metaData?.getInt("android.app.shortcuts") ?: 0
            if (xmlRes == 0) return shortcuts
            val res = pm.getResourcesForApplication(component.packageName)
            // The package's last update time becomes the timestamp of every shortcut it declares.
            val timestamp = pm.getPackageInfo(component.packageName, 0).lastUpdateTime
            val userId = level0.profileHelper.currentUserId()
            val parser = res.getXml(xmlRes)
            // Holds the shortcut whose tags are being read. It is null before the first shortcut,
            // after each closing shortcut tag and after a shortcut tag without an id, so stray
            // intent and categories tags are dropped.
            var current: ParsedShortcut? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // End tags are handled before the START_TAG filter below, which would otherwise
                // skip them.
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "shortcut") {
                    // A shortcut without intents is dropped here. For example, a shortcut tag with
                    // only a categories child never reaches the list.
                    current?.let { if (it.intents.isNotEmpty()) shortcuts += it }
                    current = null
                }
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "shortcut" -> {
                        // A tag without a shortcutId is skipped. current stays null, so that tag's
                        // intents are ignored too.
                        val id = parser.getAttributeValue(ANDROID, "shortcutId") ?: continue
                        // rank is the number of shortcuts already kept, so it counts only earlier
                        // shortcuts that had intents. For example, if the first of three shortcuts
                        // has no intent, the second and third get ranks 0 and 1. A label given as
                        // literal text rather than a resource reads as 0, and so becomes null.
                        current = ParsedShortcut(
                            res, id, component, userId, timestamp, shortcuts.size,
                            parser.getAttributeBooleanValue(ANDROID, "enabled", true),
                            text(res, parser.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0)),
                            text(res, parser.getAttributeResourceValue(ANDROID, "shortcutLongLabel", 0)),
                            text(res, parser.getAttributeResourceValue(ANDROID, "shortcutDisabledMessage", 0)),
                            parser.getAttributeResourceValue(ANDROID, "icon", 0)
                        )
                    }
                    "intent" -> current?.let {
                        // When the tag gives no action, the intent uses ACTION_VIEW.
                        val intent = Intent(parser.getAttributeValue(ANDROID, "action") ?: Intent.ACTION_VIEW)
                        parser.getAttributeValue(ANDROID, "data")?.let { data -> intent.data = Uri.parse(data) }
                        val targetClass = parser.getAttributeValue(ANDROID, "targetClass")
                        // targetPackage defaults to the declaring app but is applied only when
                        // targetClass is set; without targetClass the intent has no component.
                        val targetPackage = parser.getAttributeValue(ANDROID, "targetPackage") ?: component.packageName
                        if (targetClass != null) intent.component = ComponentName(targetPackage, targetClass)
                        // Intents are appended in document order, and the intents array keeps that
                        // order.
                        it.intentList += intent
                    }
                    "categories" -> parser.getAttributeValue(ANDROID, "name")?.let { name -> current?.categorySet?.add(name) }
                }
            }
        } catch (e: Exception) {
            // A missing package, unreadable resources or malformed XML ends parsing, but shortcuts
            // closed before the error are still returned.
            DebugLog.log(e)
        }
        return shortcuts
    }

    /**
     * Resource id 0 marks an absent attribute, so it maps to null without a resource lookup.
     */
    private fun text(res: Resources, id: Int): CharSequence? = if (id == 0) null else res.getText(id)

    /**
     * Implements PinnedShortcut with fixed manifest traits: never pinned or dynamic, always
     * declared in the manifest and immutable.
     */
    private class ParsedShortcut(
        private val res: Resources,
        override val shortcutId: String,
        override val activity: ComponentName,
        override val userId: Long,
        override val timestamp: Long,
        private val rank: Int,
        private val enabled: Boolean,
        override val shortLabel: CharSequence?,
        override val longLabel: CharSequence?,
        private val disabledMessage: CharSequence?,
        private val iconRes: Int
    ) : PinnedShortcut {
        // Filled by the parse loop while this shortcut's tags are open.
        val intentList = ArrayList<Intent>()
        val categorySet = HashSet<String>()
        override val packageName: String get() = activity.packageName
        override val isPinned get() = false
        override val isDynamic get() = false
        override val isDeclaredInManifest get() = true
        override val isImmutable get() = true
        override val categories: Set<String> get() = categorySet
        // Copies the list into a new array on every read.
        override val intents: Array<Intent> get() = intentList.toTypedArray()
        override fun isEnabled() = enabled
        override fun getRank() = rank
        override fun getDisabledMessage() = disabledMessage
        // Loads the drawable from the app's Resources at the requested density on each call;
        // without an icon attribute it gives null.
        override fun getIcon(density: Int): Drawable? = if (iconRes == 0) null else res.getDrawableForDensity(iconRes, density, null)
    }
}
