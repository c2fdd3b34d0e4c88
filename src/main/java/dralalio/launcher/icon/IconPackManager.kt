package dralalio.launcher.icon

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.XmlResourceParser
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError
import java.io.ByteArrayInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import unnamed.AppItemInfo
import unnamed.ChoiceDialogs
import unnamed.ErrorToaster
import unnamed.ItemChangeListener
import unnamed.ItemChangeTracker
import unnamed.ItemInfo
import unnamed.ListDialogs
import unnamed.SelectCustomIconScreen
import unnamed.ShortcutInfo2
import unnamed.ThemeDialog

/**
 * Manages icon packs.
 *
 * @property context the [Context] to be used
 * @property mainViewModel the [LauncherComponent] to be used
 * @property iconPackStore the icon manager to be used
 */
class IconPackManager(private val mainViewModel: LauncherComponent) : ItemChangeListener {
    private val context = mainViewModel.context
    private val iconPackStore = mainViewModel.iconManager

    init {
        // Get notified about removed items to reset a removed icon pack
        mainViewModel.feedManager.addObserver(this)
    }

    /**
     * The stored label is read directly, and the "none" string is used when no label has been
     * saved.
     */
    val iconPackLabel: String
        get() = mainViewModel.sharedPreferences.getString("dralalio.launcher.key.ICON_PACK_LABEL",
                null) ?: context.getString(R.string.icon_pack_none)

    /**
     * Loads all icon packs.
     *
     * @return a list of all icon packs
     */
    private fun loadIconPacks(): List<IconPackEntry> {
        val iconPackList = ArrayList<IconPackEntry>()
        val packageManager = context.packageManager

        val resolveInfoList = ArrayList<ResolveInfo>()
        for (action in context.resources.getStringArray(R.array.icon_pack_launchers)) {
            // Several launcher actions can resolve to activities of the same package, so this list
            // may hold one package more than once. The choosers remove those duplicates by package
            // name.
            resolveInfoList.addAll(packageManager.queryIntentActivities(Intent(action),
                    PackageManager.GET_META_DATA))
        }

        for (resolveInfo in resolveInfoList) {
            val packageName = resolveInfo.activityInfo.packageName

            // Try to get the icon pack's application label
            try {
                // The package can disappear between the query and this lookup. A
                // NameNotFoundException then skips that entry, and so does an empty label.
                val launchLabel = packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA))
                if (!TextUtils.isEmpty(launchLabel)) {
                    iconPackList.add(IconPackEntry(packageName, launchLabel.toString()))
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }

        // String.compareTo is case-sensitive, so labels starting with an uppercase letter sort
        // before lowercase ones ("Zeta" before "alpha").
        iconPackList.sortWith(IconPackLabelComparator)

        return iconPackList
    }

    override fun onItemInserted(position: Int, itemInfo: ItemInfo) {
        throw UnsupportedOperationException()
    }

    override fun onItemMoved(position: Int, itemInfo: ItemInfo) {
        throw UnsupportedOperationException()
    }

    override fun onItemsReplaced(position: Int, oldItemInfoList: List<ItemInfo>,
                                 newItemInfoList: List<ItemInfo>) {
        throw UnsupportedOperationException()
    }

    override fun onItemsChanged(addedItemInfoList: List<ItemInfo>,
                                updatedItemInfoList: List<ItemInfo>,
                                removedItemInfoList: List<ItemInfo>) {
        if (removedItemInfoList.isNotEmpty()) {
            resetIfPackRemoved(removedItemInfoList)
        }
    }

    private fun resetIfPackRemoved(itemInfoList: List<ItemInfo>) {
        val iconPack = iconPackStore.getIconPack()
        if (null != iconPack) {
            // Only a removed AppItemInfo whose package is the active icon pack triggers a reset.
            // Other removed item types are ignored.
            if (itemInfoList.any {
                        it is AppItemInfo && it.packageUser.packageName == iconPack.packageName
                    }) {
                // A null package and a null label clear the active icon pack.
                iconPackStore.setIconPack(mainViewModel, null, null)
            }
        }
    }

    override fun isIconEditable(position: Int): Boolean {
        return false
    }

    /**
     * Shows the icon pack dialog depending on if any [IconPack] applications
     * are installed.
     *
     * @param activity the [Activity] to access dialog themes
     * @param mainViewModel the [LauncherComponent]
     */
    fun showIconPackDialog(activity: Activity, mainViewModel: LauncherComponent) {
        val iconPackEntryList = loadIconPacks()
        // This is read before any reset below, so the chooser still receives the stale package.
        // Because no entry matches it, nothing is preselected or moved to the top.
        val iconPackPackage = iconPackStore.getIconPackPackage()

        // Check if there's a currently selected icon pack
        if (iconPackPackage != null
                && iconPackEntryList.find { it.packageName == iconPackPackage } == null) {
            logError(RuntimeException("Selected icon pack not found!"))

            // Reset if not found
            iconPackStore.setIconPack(mainViewModel, null, null)
        }

        // Show dialog
        if (iconPackEntryList.isEmpty()) {
            showNoIconPackDialog(mainViewModel, activity)
        } else {
            showIconPackChooser(mainViewModel, activity, iconPackEntryList, iconPackPackage)
        }
    }

    /**
     * Assigns a custom icon pack to an [ItemInfo] object.
     *
     * @param activity the [Activity] to access dialog themes
     * @param mainViewModel the [LauncherComponent]
     * @param itemInfo the [ItemInfo] object to be assigned
     */
    fun showIconPackDialogForItem(mainViewModel: LauncherComponent, activity: Activity,
                                  itemInfo: ItemInfo) {
        val iconPackEntryList = loadIconPacks()
        val iconPackPackage = iconPackStore.getIconPackPackage()

        // Check if there's a currently selected icon pack
        if (iconPackPackage != null
                && iconPackEntryList.find { it.packageName == iconPackPackage } == null) {
            logError(RuntimeException("Selected icon pack not found!"))

            // Reset if not found
            iconPackStore.setIconPack(mainViewModel, null, null)
        }

        // Show dialog
        if (iconPackEntryList.isEmpty()) {
            showNoIconPackDialog(mainViewModel, activity)
        } else {
            showCustomIconMenu(mainViewModel, activity, iconPackEntryList, iconPackPackage,
                    itemInfo)
        }
    }

    /**
     * Assigns a custom icon [Drawable] to an [ItemInfo] object.
     *
     * @param itemInfo the [ItemInfo] object which receives the icon
     * @param icon the custom [Drawable] to be set
     */
    fun setCustomIcon(itemInfo: ItemInfo, icon: Drawable?) {
        // The database work runs on IO. The tracker is returned out of withContext, so
        // dispatchChanges runs back in the launching scope, after the IO block has finished.
        mainViewModel.launch {
            withContext(Dispatchers.IO) {
                val changeTracker = ItemChangeTracker(mainViewModel)
                when (itemInfo) {
                    is AppItemInfo -> {
                        val appDao = mainViewModel.database.appDao()
                        val appEntityFactory = AppEntityFactory(mainViewModel)

                        val activityInfo = mainViewModel.customLauncherApps
                                .findActivity(itemInfo.component)
                        // If the activity no longer resolves, nothing is saved, but the
                        // still-empty tracker is dispatched anyway.
                        if (activityInfo != null) {
                            // Failures are logged per item, so a failed save still ends with
                            // dispatchChanges being called.
                            try {
                                val app = appDao.findById(itemInfo.info.id)
                                if (app != null) {
                                    appEntityFactory.loadIcon(activityInfo, app, icon)
                                    appDao.update(app)
                                    changeTracker.addChangeEntry(
                                            ItemChangeTracker.AppChange(itemInfo, app),
                                            markChanged = false)
                                }
                            } catch (e: Exception) {
                                logError(e)
                            }
                        }
                    }
                    is ShortcutInfo2 -> {
                        val shortcutDao = mainViewModel.database.shortcutDao()
                        val packageUser = itemInfo.packageUser
                        try {
                            val shortcut = shortcutDao.getById(itemInfo.info.id)
                            if (shortcut != null) {
                                val customIcon =
                                        icon?.let {
                                            mainViewModel.iconManager
                                                    .createBadgedIcon(it, packageUser.userHandle)
                                        }
                                ShortcutEntityFactory
                                        .setIcon(shortcut, customIcon)
                                shortcutDao.insert(shortcut)
                                changeTracker.addChangeEntry(
                                        ItemChangeTracker.ShortcutChange(itemInfo, shortcut),
                                        markChanged = false)
                            }
                        } catch (e: Exception) {
                            logError(e)
                        }
                    }
                    else -> throw SwitchCaseException(itemInfo.toString())
                }
                changeTracker
            }.let { it.dispatchChanges() }
        }
    }

    /**
     * Resets the custom icon of an [ItemInfo] object.
     *
     * @param itemInfo the [ItemInfo] object to be reset
     */
    fun resetCustomIcon(itemInfo: ItemInfo) {
        setCustomIcon(itemInfo, null)
    }

    /**
     * Assigns an [IconPackBase] object to an [ItemInfo] object.
     *
     * @param itemInfo the [ItemInfo] object to be assigned
     * @param iconPack the [IconPackBase] to assign
     */
    fun setIconPack(itemInfo: ItemInfo, iconPack: IconPackBase) {
        mainViewModel.homeScreen.switchToLauncherScreen(SelectCustomIconScreen(mainViewModel, iconPack, itemInfo), true)
    }

    /**
     * Shows the menu to select a custom icon pack.
     *
     * @param activity the [Activity] to access dialog themes
     * @param mainViewModel the [LauncherComponent]
     * @param itemInfo the [ItemInfo] object to be assigned
     */
    private fun showCustomIconMenu(mainViewModel: LauncherComponent, activity: Activity,
                                   iconPackEntryList: List<IconPackEntry>,
                                   iconPackPackage: String?, itemInfo: ItemInfo) {
        val labelArray = ArrayList<String>()
        val packageArray = ArrayList<String?>()

        // Populate label and package arrays, the selected icon pack first
        for (entry in iconPackEntryList) {
            val packageName = entry.packageName
            // This removes duplicate packages from loadIconPacks. The active pack is moved to
            // index 0, and all other packs keep their sorted order.
            if (!packageArray.contains(packageName)) {
                if (iconPackPackage != null && iconPackPackage == packageName) {
                    packageArray.add(0, packageName)
                    labelArray.add(0, entry.label)
                } else {
                    packageArray.add(packageName)
                    labelArray.add(entry.label)
                }
            }
        }

        // Add reset option if item is selectable
        if (itemInfo.isSelectable) {
            labelArray.add(0, mainViewModel.context.getString(R.string.edit_reset_icon))
            packageArray.add(0, null)
        }

        val builder = ThemeDialog(activity)
        builder.setTitle(R.string.app_options_edit_icon)

        ChoiceDialogs.show(builder, labelItems = labelArray) { _, which, _ ->
            val packageName = packageArray[which]

            if (packageName != null) {
                mainViewModel.eventLogger.logEvent(
                        if (packageName == iconPackPackage) {
                            "custom_icon_default_pack"
                        } else "custom_icon_different_pack")

                setIconPack(itemInfo, IconPackBase(mainViewModel.context, packageName))
            } else {
                resetCustomIcon(itemInfo)

                mainViewModel.eventLogger.logEvent("reset_custom_icon")
            }

            // Any choice, whether a pack or a reset, closes the details.
            mainViewModel.detailsManager.closeDetails(false)
        }

        builder.show()
    }

    /**
     * Shows the menu to select an icon pack.
     *
     * @param activity the [Activity] to access dialog themes
     * @param mainViewModel the [LauncherComponent]
     * @param iconPackEntryList the list of all icon packs
     */
    private fun showIconPackChooser(mainViewModel: LauncherComponent, activity: Activity,
                                    iconPackEntryList: List<IconPackEntry>,
                                    iconPackPackage: String?) {
        val labelArray = ArrayList<String>()
        val packageArray = ArrayList<String>()
        val entryArray = ArrayList<IconPackEntry>()
        // Index 0 is the 'none' entry, which stays checked when the active pack is missing from
        // the list.
        var selectedCheck = 0

        // Add 'none' choice
        labelArray.add(mainViewModel.context.getString(R.string.icon_pack_none))

        for (entry in iconPackEntryList) {
            val packageName = entry.packageName
            if (!packageArray.contains(packageName)) {
                packageArray.add(packageName)
                entryArray.add(entry)
                labelArray.add(entry.label)

                if (packageName == iconPackPackage) {
                    // labelArray has one more entry than packageArray ('none'), so the size after
                    // the add equals this pack's dialog position. Example: the second unique pack
                    // gives size 2, which is label index 2.
                    selectedCheck = packageArray.size
                }
            }
        }

        val builder = ThemeDialog(activity)
        builder.setTitle(R.string.pref_icon_pack)

        ListDialogs.showSingle(builder, labelArray, selectedCheck) { _, which, _ ->
            val packageName = if (which == 0) null else entryArray[which - 1].packageName
            val label = if (which == 0) null else labelArray[which]

            // Choosing 'none' passes null for both values, which clears the icon pack.
            iconPackStore.setIconPack(mainViewModel, packageName, label)
        }

        builder.show()
    }

    /**
     * Shows a dialog informing the user that no icon pack apps are currently
     * installed.
     *
     * @param mainViewModel the [LauncherComponent]
     * @param activity the [Activity] corresponding to the current context
     */
    private fun showNoIconPackDialog(mainViewModel: LauncherComponent, activity: Activity) {
        val builder = ThemeDialog(activity)
        builder.setTitle(R.string.pref_icon_pack)
        builder.setMessage(R.string.dialog_no_icon_pack_text)
        builder.setPositiveButton(R.string.dialog_no_icon_pack_positive) {
            val searchTerm = mainViewModel.context.getString(R.string.pref_icon_pack)

            // Open Google Play Store
            try {
                // The market scheme needs a store app to handle it. Without one, the web search
                // URL is tried. If nothing can open that either, a generic error toast is shown.
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=$searchTerm&c=apps")))
            } catch (e2: ActivityNotFoundException) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=$searchTerm&c=apps")))
                } catch (e3: ActivityNotFoundException) {
                    ErrorToaster.showError(mainViewModel.context)
                }
            }
        }
        builder.setNegativeButton(android.R.string.cancel)
        builder.show()
    }

    /**
     * Class that provides a [Comparator] to sort [IconPackEntry] objects by
     * label.
     */
    private object IconPackLabelComparator : Comparator<IconPackEntry> {
        override fun compare(icon1: IconPackEntry, icon2: IconPackEntry): Int =
                icon1.label.compareTo(icon2.label)
    }

    companion object AppFilterLoader {
        /**
         * Creates an [IconPack] based on the specified package name.
         *
         * @param context the [Context] to be used
         * @param packageName the package name of the icon pack
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun loadAppFilter(context: Context, packageName: String): IconPack {
            val parser = openXmlResource(context, packageName, "appfilter")
            val iconPackageMap = ArrayMap<String, String>()
            var iconBack: String? = null
            var iconUpon: String? = null
            var iconMask: String? = null
            // These defaults are kept when the file lacks the corresponding tags.
            var scaleFactor = 1.0f

            // A null parser means no appfilter could be opened. The result is then an IconPack
            // with an empty map and the default values.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }

                val tag = parser.name ?: continue
                try {
                    when (tag) {
                        "iconback" -> iconBack = getImageAttribute(parser)
                        "iconupon" -> iconUpon = getImageAttribute(parser)
                        "iconmask" -> iconMask = getImageAttribute(parser)
                        "scale" -> scaleFactor = parser.getAttributeValue(null, "factor")!!.toFloat()
                        "item" -> {
                            val component = parser.getAttributeValue(null, "component")
                            val drawable = parser.getAttributeValue(null, "drawable")

                            // An item needs both attributes to be stored. A later item with the
                            // same component overwrites the earlier drawable.
                            if (drawable != null && component != null) {
                                iconPackageMap[component] = drawable
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            (parser as? XmlResourceParser)?.close()

            return IconPack(context, packageName, iconPackageMap, iconBack, iconUpon, iconMask,
                    scaleFactor)
        }

        /**
         * Extracts XML parser attributes from iconback, iconupon, and iconmask
         * markers.
         *
         * @param parser the [XmlPullParser] to use
         *
         * @return the assigned image attribute
         *
         */
        private fun getImageAttribute(parser: XmlPullParser): String? {
            // Returns the first attribute present in the order img, img0, img1, img2, img3. Any
            // later ones are ignored. Returns null if none of them is present.
            var img = parser.getAttributeValue(null, "img")
            if (img == null) {
                img = parser.getAttributeValue(null, "img0")
                if (img == null) {
                    img = parser.getAttributeValue(null, "img1")
                    if (img == null) {
                        img = parser.getAttributeValue(null, "img2")
                        if (img == null) {
                            img = parser.getAttributeValue(null, "img3")
                        }
                    }
                }
            }

            return img
        }

        /**
         * Opens an XML resource of an application, either from its xml
         * resources or from its assets.
         *
         * @param context the [Context] to be used
         * @param packageName the package name of the icon pack to access
         * @param resourceName the name of the icon pack resource
         *
         * @return the [XmlPullParser] for the resource, or null if it cannot be opened
         */
        fun openXmlResource(context: Context, packageName: String,
                            resourceName: String): XmlPullParser? {
            try {
                val resources = context.packageManager.getResourcesForApplication(packageName)
                // getIdentifier returns 0 when the package has no res/xml resource of that name.
                // In that case the file is read from assets as "<name>.xml" instead.
                val resId = resources.getIdentifier(resourceName, "xml", packageName)

                return if (resId != 0) {
                    context.packageManager.getXml(packageName, resId, null)
                } else {
                    val factory = XmlPullParserFactory.newInstance()
                    val newParser = factory.newPullParser()
                    // Read whole and closed at once; the parser gets the bytes.
                    val inputStream = resources.assets.open("$resourceName.xml").use { ByteArrayInputStream(it.readBytes()) }
                    newParser.setInput(inputStream, Xml.Encoding.UTF_8.toString())
                    newParser
                }
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: IOException) {
                logError(e)
            } catch (e: XmlPullParserException) {
                logError(e)
            }

            return null
        }
    }
}
