/*
 * Builds the database rows for widgets and saved shortcuts, and keeps the flag bits of saved
 * shortcuts consistent with their icon and label fields. Widgets go through createWidgetEntity and
 * then addWidget, which inserts the row and reads back its id. Shortcuts come from pinned platform
 * shortcuts, Sesame shortcuts or install-shortcut intents, and become SavedShortcut rows with
 * source 0, 2 or 1 respectively. All three shortcut paths can call resolveSortOrder to pick both
 * positions from the app table. Later edits go through copyEntityState, setFlagged, setCustomLabel
 * and setIcon, which pair the 0x40 and 0x80 bits with the original icon and label fields so that a
 * custom value can be undone.
 */
package dralalio.launcher.savesystem

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Parcelable
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.icon.BitmapDrawableWrapper
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.IconSnapshot
import dralalio.launcher.util.ValidationUtils
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import unnamed.PinnedShortcut
import unnamed.SavedShortcut
import unnamed.SectionNameGenerator
import unnamed.WidgetEntity
import unnamed.WidgetItem
import kotlin.math.roundToInt

/**
 * Holds no state of its own; every collaborator is passed into each call.
 */
object ShortcutEntityFactory {

    /**
     * Builds a widget row with id 0 that is not yet stored. The height in dp is divided by the
     * cell size and rounded, so 2.4 cells becomes 2 and 2.5 becomes 3.
     */
    private fun createWidgetEntity(
        model: LauncherModel,
        textNormalizer: SectionNameGenerator,
        info: AppWidgetProviderInfo,
        layoutPosition: Int
    ): WidgetEntity {
        val context = model.context
        // A null provider aborts with EntityException, since the row's package and class names
        // come from it.
        val provider = info.provider ?: throw EntityException("provider null")

        val label = model.profileHelper.resolveLabel(info.loadLabel(context.packageManager), info.profile)
        val userId = model.profileHelper.resolveUserId(info.profile)
        // Minimum widget height expressed in grid cells.
        val cellHeight = (model.dimensionUnits.pxToDp(info.minHeight) / DimensionUnits.CELL_SIZE).roundToInt()
        val normalizedLabel = textNormalizer.toSectionName(label)
        return WidgetEntity(
            0,
            provider.packageName,
            provider.className,
            userId,
            System.currentTimeMillis(),
            layoutPosition,
            label,
            normalizedLabel,
            100,
            cellHeight,
            0,
            0
        )
    }

    /**
     * The entity is built with id 0, so after the insert it is looked up by its key to learn the
     * id the database assigned. That id is written back before the entity is wrapped in a
     * WidgetItem.
     */
    fun addWidget(
        model: LauncherModel,
        textNormalizer: SectionNameGenerator,
        info: AppWidgetProviderInfo,
        layoutPosition: Int
    ): WidgetItem {
        val entity = createWidgetEntity(model, textNormalizer, info, layoutPosition)
        val dao = model.database.widgetDao()
        dao.insert(entity)
        // If the lookup finds nothing after the insert, the call fails rather than returning an
        // item with id 0.
        val id = dao.findIdByKey(entity.key) ?: throw EntityException("no id allocated")

        entity.id = id
        return WidgetItem(model, entity)
    }

    /**
     * Converts a pinned shortcut into a source 0 row whose id is identity. When resolveSortOrder
     * is false, both positions are 0 and caller is never consulted.
     */
    @JvmStatic
    fun createShortcutEntity(
        model: LauncherModel,
        textNormalizer: SectionNameGenerator,
        shortcut: PinnedShortcut,
        resolveSortOrder: Boolean,
        caller: ComponentKey? = null,
        identity: Int = 0
    ): SavedShortcut {
        val userId = shortcut.userId
        ValidationUtils.checkUserId(userId)

        val userHandle = model.profileHelper.resolveUserHandle(shortcut.userId)

        // With no icon at the current icon density, icon stays null, which stores null iconData
        // and an iconHash of 0.
        val icon = shortcut.getIcon(model.iconManager.iconDensity)?.let {
            model.iconManager.createBadgedIcon(it, userHandle)
        }

        // A missing short label becomes the empty string, which is still passed to toSectionName.
        val label = shortcut.shortLabel?.toString() ?: ""
        val packageName = shortcut.packageName
        val className = shortcut.activity?.className

        val sortOrderCol = if (resolveSortOrder) resolveSortOrder(model, caller, packageName,
            className, userId) else 0

        val normalizedLabel = textNormalizer.toSectionName(label)
        val secondaryLabel = shortcut.longLabel?.toString()

        // Flag bits: 2 pinned (see setFlagged), 4 dynamic, 8 disabled, 16 declared in the manifest
        // and 32 immutable. 0x40, 0x80 and 256 are set elsewhere in this object.
        val flags = (if (shortcut.isDynamic) 4 else 0) or
            (if (!shortcut.isEnabled()) 8 else 0) or
            (if (shortcut.isDeclaredInManifest) 16 else 0) or
            (if (shortcut.isPinned) 2 else 0) or
            (if (shortcut.isImmutable) 32 else 0)

        // Both positions get the same resolved value, while rankHint keeps the shortcut's own
        // rank.
        return SavedShortcut(
            id = identity,
            packageName = packageName,
            className = className,
            userId = userId,
            shortcutId = shortcut.shortcutId,
            launchIntent = shortcut.intents.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n") {
                // Intents are stored as URIs joined by newlines, so a URI that itself contains a
                // newline would make the joined text ambiguous and is rejected. An empty intent
                // list is stored as the empty string.
                it.toUri(0).also { escaped -> if ("\n" in escaped) throw EntityException("intent contains separator") }
            } ?: "",
            categories = shortcut.categories.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n") {
                // Categories use the same newline-joined format and the same check; for example,
                // categories a and b are stored as a, a newline, then b.
                if ("\n" in it) throw EntityException("intent contains separator")
                it
            } ?: "",
            label = label,
            normalizedLabel = normalizedLabel,
            flags = flags,
            iconData = icon?.iconData,
            iconHash = icon?.iconHash ?: 0,
            timestamp = shortcut.timestamp,
            source = 0,
            dbDesktopPosition = sortOrderCol,
            dbSecondaryPosition = sortOrderCol,
            customIconUri = null,
            secondaryLabel = secondaryLabel,
            rankHint = shortcut.getRank(),
        )
    }

    /**
     * Tries three lookups in order and returns the first hit: the caller component's id, then the
     * exact package and class, then the first sort order listed for the package. It returns 0 when
     * none applies. createFromSesameShortcut and createFromIntent omit userId, so the current user
     * id is used for them.
     */
    private fun resolveSortOrder(
        launcher: LauncherModel,
        caller: ComponentKey? = null,
        packageName: String? = null,
        className: String? = null,
        userId: Long = launcher.profileHelper.currentUserId()
    ): Int {
        val sortOrderDao = launcher.database.appDao()

        if (caller != null) {
            // The caller's user is resolved from its own handle, so this step can match a
            // different user than the userId argument.
            val sortOrder = sortOrderDao.findEntityId(caller.packageName, caller.className, launcher.profileHelper.resolveUserId(caller.userHandle))
            if (sortOrder != null) {
                return sortOrder.toInt()
            }
        }

        // Without a package name, only the caller lookup could have matched, so the result is 0.
        if (packageName == null) {
            return 0
        }

        if (className != null) {
            val order = sortOrderDao.findEntityId(packageName, className, userId)
            if (order != null) {
                return order.toInt()
            }
        }

        // Example: the package is known, the class is null or not found, and two orders are listed
        // for the package; the first one listed wins.
        return sortOrderDao.listSortOrders(packageName, userId).firstOrNull() ?: 0
    }

    /**
     * Copies launch data, the kept flag bits, the custom icon and label, the saved originals and
     * the secondary position from an old row onto a newly built one. Both rows must have source 0,
     * or check throws IllegalStateException.
     */
    fun copyEntityState(oldEntity: SavedShortcut, newEntity: SavedShortcut) {
        check(oldEntity.source == 0 && newEntity.source == 0)

        val oldFlags = oldEntity.flags
        newEntity.shortcutId = oldEntity.shortcutId
        newEntity.launchIntent = oldEntity.launchIntent
        newEntity.categories = oldEntity.categories

        // Keep the hidden, custom icon and custom label bits of the old entity.
        val customIcon = oldFlags and 0x40
        val customLabel = oldFlags and 0x80
        // The kept bits are ORed onto the new flags, so a bit already set in the new entity stays
        // set. For example, new flags 0x06 with old flags 0xC0 give 0xC6.
        newEntity.flags = newEntity.flags or (oldFlags and 0x20) or customIcon or customLabel

        // The icon and label values are copied only when their bit was set; otherwise the new
        // entity keeps its freshly built icon and label.
        if (customIcon == 0x40) {
            newEntity.iconData = oldEntity.iconData
            newEntity.iconHash = oldEntity.iconHash
        }

        if (customLabel == 0x80) {
            newEntity.label = oldEntity.label
            newEntity.normalizedLabel = oldEntity.normalizedLabel
        }

        // The originals are copied in every case, so the copied 0x40 and 0x80 bits still have
        // values for setIcon and setCustomLabel to restore.
        newEntity.originalIconData = oldEntity.originalIconData
        newEntity.originalIconHash = oldEntity.originalIconHash
        newEntity.originalLabel = oldEntity.originalLabel

        // Only the secondary position is carried over; dbDesktopPosition keeps the new entity's
        // value.
        newEntity.dbSecondaryPosition = oldEntity.dbSecondaryPosition
    }

    /**
     * Changes only bit 2; for example, flags 0x46 with flagged false become 0x44.
     */
    fun setFlagged(entity: SavedShortcut, flagged: Boolean) {
        val flags = entity.flags
        entity.flags = if (flagged) flags or 2 else flags and 2.inv()
    }

    /**
     * A non-null label replaces the current one, and null restores the saved original. Null with
     * no custom label set returns early, leaving even normalizedLabel untouched.
     */
    fun setCustomLabel(entity: SavedShortcut, textNormalizer: SectionNameGenerator, customLabel: String?) {
        // While 0x80 is set, originalLabel holds the label that was replaced, not the custom one.
        val hasCustomLabel = (entity.flags and 0x80) == 0x80

        if (customLabel != null) {
            // Only the first custom label saves the original. A second custom label overwrites the
            // first without touching originalLabel, so null still goes back to the label that was
            // there before any custom one.
            if (!hasCustomLabel) {
                entity.originalLabel = entity.label
            }

            entity.label = customLabel
        } else if (hasCustomLabel) {
            // Relies on 0x80 being set only together with a non-null originalLabel.
            entity.label = entity.originalLabel!!
            entity.originalLabel = null
        } else {
            return
        }

        val flags = entity.flags
        entity.flags = if (customLabel != null) flags or 0x80 else flags and 0x80.inv()
        // normalizedLabel is recomputed on both the set path and the restore path, so it follows
        // the new label.
        entity.normalizedLabel = textNormalizer.toSectionName(entity.label)
    }

    /**
     * Mirrors setCustomLabel for icons. A snapshot replaces iconData and iconHash, null restores
     * the originals and resets originalIconHash to 0, and null with no custom icon returns early.
     */
    fun setIcon(entity: SavedShortcut, snapshot: IconSnapshot?) {
        // Same swap as for labels: with 0x40 set, originalIconData and originalIconHash hold the
        // replaced icon.
        val hasCustomIcon = (entity.flags and 0x40) == 0x40

        if (snapshot != null) {
            // Repeated snapshots keep the first replaced icon as the original.
            if (!hasCustomIcon) {
                entity.originalIconData = entity.iconData
                entity.originalIconHash = entity.iconHash
            }

            entity.iconData = snapshot.iconData
            entity.iconHash = snapshot.iconHash
        } else if (hasCustomIcon) {
            entity.iconData = entity.originalIconData
            entity.iconHash = entity.originalIconHash
            entity.originalIconData = null
            entity.originalIconHash = 0
        } else {
            return
        }

        val flags = entity.flags
        entity.flags = if (snapshot != null) flags or 0x40 else flags and 0x40.inv()
    }

    /**
     * Builds a source 2 row from a Sesame shortcut and the chosen action, and refuses entries of
     * type appComponent. The type is stored as shortcutId and as the first line of categories,
     * with the action's category on the second line.
     */
    fun createFromSesameShortcut(
        model: LauncherModel,
        textNormalizer: SectionNameGenerator,
        sesameShortcut: SesameShortcut,
        caller: ComponentKey?,
        primaryAction: ShortcutAction,
        identity: Int = 0
    ): SavedShortcut {
        val type = sesameShortcut.type
        if (type == "appComponent") throw EntityException("Shortcut is an app") // No apps are allowed.

        val packageName = sesameShortcut.packageName
        val flattenedComponentName = sesameShortcut.componentName

        // A null or unparsable component name leaves className null, so resolveSortOrder skips the
        // exact-class lookup.
        val className = flattenedComponentName?.let { ComponentName.unflattenFromString(it) }?.className

        val sortOrder = resolveSortOrder(model, caller, packageName, className)

        // Types quickSearch, tempDeepLink and suggestion get flag 256 and a label with its first
        // character title-cased, so weather becomes Weather.
        val isSearch = type == "quickSearch"
                || type == "tempDeepLink"
                || type == "suggestion"

        var label = sesameShortcut.plainLabel

        if (isSearch) label = label.replaceFirstChar { it.titlecase() }

        val currentUserId = model.profileHelper.currentUserId()

        // No icon bytes are stored, only the Sesame icon URI in customIconUri. The row always
        // takes the current user id.
        return SavedShortcut(
            id = identity,
            packageName = packageName ?: "",
            className = className,
            userId = currentUserId,
            shortcutId = sesameShortcut.type,
            launchIntent = primaryAction.intent.toUri(0),
            categories = "${sesameShortcut.type}\n${primaryAction.category}",
            label = label,
            normalizedLabel = textNormalizer.toSectionName(label),
            flags = if (isSearch) 256 else 0,
            iconData = null,
            iconHash = 0,
            timestamp = System.currentTimeMillis(),
            source = 2,
            dbDesktopPosition = sortOrder,
            dbSecondaryPosition = sortOrder,
            customIconUri = sesameShortcut.iconUri?.toString(),
        )
    }

    /**
     * Builds a source 1 row from an install-shortcut intent. The icon extras must have the
     * expected types, the launch intent and name are required, and the icon is optional.
     */
    fun createFromIntent(
        model: LauncherModel,
        textNormalizer: SectionNameGenerator,
        data: Intent,
        identity: Int = 0
    ): SavedShortcut {
        if (!ValidationUtils.isExtraTypeValid(data, Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java)
            || !ValidationUtils.isExtraTypeValid(data, Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource::class.java)
            || !ValidationUtils.isExtraTypeValid(data, Intent.EXTRA_SHORTCUT_ICON, Bitmap::class.java)
        ) {
            throw EntityException("shortcut intent invalid")
        }

        val launchIntent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
            ?: throw EntityException("launch intent null")

        val componentName = launchIntent.component
        // The package comes from the explicit component, or else from the intent's package. If
        // both are absent, the empty string is stored and resolveSortOrder returns 0.
        val packageName = componentName?.packageName ?: launchIntent.`package`

        val targetIcon = data.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON)
        val icon: IconSnapshot?
        var iconResourceId: String? = null

        // With neither icon extra present, the shortcut has no icon.
        if (targetIcon == null && !data.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
            icon = null
        } else {
            // A Bitmap takes precedence over an icon resource; the resource name is stored in
            // customIconUri only when the resource path supplies the icon.
            val drawable: Drawable? = when (targetIcon) {
                is Bitmap -> {
                    BitmapDrawableWrapper(targetIcon)
                }
                else -> {
                    // With no Bitmap in EXTRA_SHORTCUT_ICON, the icon resource is consulted.
                    val icr = data.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)

                    if (icr is Intent.ShortcutIconResource) {
                        iconResourceId = icr.resourceName
                        model.iconManager.loadShortcutIcon(icr, 0)
                    } else {
                        null
                    }
                }
            }

            // The icon is badged with the current user's handle, which matches the current user id
            // stored in the row.
            icon = drawable?.let { model.iconManager.createBadgedIcon(it, model.profileHelper.currentUserHandle()) }
        }

        val currentUserId = model.profileHelper.currentUserId()
        val label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?: throw EntityException("shortcut doesn't have a label")
        // Only the package is passed, so the value comes from the first sort order listed for that
        // package.
        val sortOrder = resolveSortOrder(model, null, packageName)

        // The flag is added before serializing, so it becomes part of the stored URI.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Serialization errors are rethrown as EntityException, the same type as the other
        // rejections in this method.
        val uriEscapedIntent = try {
            launchIntent.toUri(0)
        } catch (e: Exception) {
            throw EntityException("shortcut intent couldn't be serialized.")
        }

        return SavedShortcut(
            id = identity,
            packageName = packageName ?: "",
            className = null,
            userId = currentUserId,
            shortcutId = "",
            launchIntent = uriEscapedIntent,
            categories = "",
            label = label,
            normalizedLabel = textNormalizer.toSectionName(label),
            flags = 0,
            iconData = icon?.iconData,
            iconHash = icon?.iconHash ?: 0,
            timestamp = System.currentTimeMillis(),
            source = 1,
            dbDesktopPosition = sortOrder,
            dbSecondaryPosition = sortOrder,
            customIconUri = iconResourceId,
        )
    }
}
