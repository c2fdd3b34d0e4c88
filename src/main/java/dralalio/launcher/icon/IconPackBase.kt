/*
 * Reads an icon pack's resources from another package; resources is resolved once at construction
 * and is null when the package cannot be opened. loadCategories walks the pack's drawable XML,
 * turning category tags into titled groups and item tags into IconItems added to the current group
 * and to the leading All group. resolveLabel and resolveResourceId turn references such as "@123",
 * "@string/name" or bare names into text or ids via identifierFromPath. The load methods decode
 * bitmap resources into BitmapDrawableWrapper.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import org.xmlpull.v1.XmlPullParser

import unnamed.ErrorLogger

open class IconPackBase(
    private val context: Context,
    val packageName: String
) {

    val resources: Resources? =
        try {
            context.packageManager.getResourcesForApplication(packageName)
        } catch (e: Exception) {
            null
        }

    fun loadCategories(): List<IconCategory> {
        val categories = ArrayList<IconCategory>()
        val allCategory = IconCategory("All")
        categories.add(allCategory)

        try {
            // Missing resources give only the All category, whereas a missing XML file or any
            // parse failure gives an empty list.
            if (this.resources == null) {
                return categories
            }

            val parser = IconPackManager.openXmlResource(context, packageName, "drawable")
            if (parser != null) {
                var currentCategory: IconCategory? = null

                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue

                    val tag = parser.name ?: continue
                    when {
                        tag == "category" -> {
                            val categoryTitle = parser.getAttributeValue(null, "title")
                            val parsedTitle = resolveLabel(this.resources, categoryTitle)
                            currentCategory = IconCategory(parsedTitle)
                            categories.add(currentCategory)
                        }
                        tag == "item" -> {
                            val drawable = parser.getAttributeValue(null, "drawable")
                            val resolvedId = resolveResourceId(this.resources, drawable)

                            // Items resolving to 0 are dropped; items before the first category
                            // tag go only into All.
                            if (resolvedId != 0) {
                                val icon = IconItem(this, resolvedId)
                                allCategory.addIcon(icon)
                                if (currentCategory != null) {
                                    currentCategory.addIcon(icon)
                                }
                            }
                        }
                    }
                }
                (parser as? XmlResourceParser)?.close()
                return categories
            } else {
                return emptyList()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            return emptyList()
        }
    }

    /**
     * Splits "type/name": "drawable/clock" becomes getIdentifier("clock", "drawable",
     * packageName); a path without a slash fails check with IllegalStateException.
     */
    private fun identifierFromPath(resources: Resources, path: String): Int {
        val parts = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }
        check(parts.size >= 2)
        return resources.getIdentifier(
            parts[1],
            parts[0],
            this.packageName
        )
    }

    private fun resolveLabel(resources: Resources, s: String): String {
        try {
            if (!s.startsWith("@")) {
                return s
            }
            val substring = s.substring(1)

            return try {
                resources.getString(substring.toInt())
            } catch (e: NumberFormatException) {
                resources.getString(identifierFromPath(resources, substring))
            } catch (e: Resources.NotFoundException) {
                resources.getString(identifierFromPath(resources, substring))
            }
        } catch (e: Exception) {
            return s
        }
    }

    private fun resolveResourceId(resources: Resources, s: String): Int {
        return try {
            check(s.startsWith("@"))
            val substring = s.substring(1)
            try {
                substring.toInt()
            } catch (e: NumberFormatException) {
                identifierFromPath(resources, substring)
            }
        } catch (e: IllegalStateException) {
            resources.getIdentifier(s, "drawable", packageName)
        }
    }

    /**
     * Only bitmap resources yield a drawable, because BitmapFactory returns null for resources it
     * cannot decode; an unknown name also gives null.
     */
    fun loadDrawable(resourceName: String): Drawable? {
        var result: Drawable? = null
        try {
            if (this.resources != null) {
                val drawableId = this.resources.getIdentifier(resourceName, "drawable", packageName)
                if (drawableId != 0) {
                    val bitmap = BitmapFactory.decodeResource(this.resources, drawableId)
                    if (bitmap != null) {
                        result = BitmapDrawableWrapper(bitmap)
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return result
    }

    /**
     * Same decoding as loadDrawable for an already resolved id; failures are logged and give null.
     */
    fun loadDrawableById(id: Int): Drawable? {
        var result: Drawable? = null
        try {
            val bitmap = BitmapFactory.decodeResource(this.resources, id)
            if (bitmap != null) {
                result = BitmapDrawableWrapper(bitmap)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return result
    }
}
