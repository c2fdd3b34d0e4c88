/*
 * Runs the launcher's home screen. onCreate fetches the shared LauncherComponent, inflates the
 * layout, binds views, builds the RecyclerViewManager and its scrollbar, then observes LiveData on
 * the component so the toolbar, search view, FAB, colors and scrollbar follow model state. Layout
 * and inset callbacks pass sizes to the DimensionUnits object, which drives the guidelines, the
 * toolbar height and the clip bounds; most of this waits for the first global layout. Input from
 * FAB gestures, toolbar navigation, search text and submit, and the back key goes to homeScreen,
 * tasks and activityInputReceiver, while handleAction lets other code trigger numbered UI actions.
 * The destroyed flag, set in onDestroy, makes late callbacks return early.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.util.ActivityResultHandler
import dralalio.launcher.util.AnimationAdapter
import dralalio.launcher.util.CircularReveal
import dralalio.launcher.util.CustomSearchView
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.KustomVariableSender
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.util.TintedDrawable
import dralalio.launcher.util.UiUtil

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ninja.sesame.lib.bridge.v1.SesameFrontend

import unnamed.ActionsSubActivity
import unnamed.ActivityInputReceiver
import androidx.appcompat.content.res.AppCompatResources
import unnamed.ErrorToaster
import unnamed.ExternalItemInfo
import unnamed.GestureHelper
import unnamed.HomeItemView
import unnamed.HomeScreenFactory
import unnamed.FirstBootSetup
import unnamed.PurchaseModel
import unnamed.RecyclerViewManager
import unnamed.SearchCustomIconsScreen
import unnamed.SearchScreen
import unnamed.SelectCustomIconScreen
import unnamed.WidgetItem

class HomeActivity : ImmersiveActivity(), View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnApplyWindowInsetsListener,
  PurchaseModel.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Fetched in onCreate before super.onCreate. Every model, preference store and helper used here
   * is reached through it.
   */
  private lateinit var mainViewModel: LauncherComponent

  /**
   * The component's DimensionUnits. It receives the scroll view's width and height and the window
   * insets, and supplies the status bar, toolbar, top and bottom offsets read below.
   */
  private lateinit var heightUtil: DimensionUnits
  private lateinit var activityInputReceiver: ActivityInputReceiver
  /**
   * Last value from onWindowFocusChanged. onNewIntent reads it to decide whether the launch counts
   * as fresh.
   */
  private var windowFocused = false
  /**
   * Set once in onDestroy. Listeners, observers and animation callbacks check it so they do
   * nothing after teardown.
   */
  private var destroyed = false
  /**
   * False until the first onGlobalLayout. Inset and layout-change callbacks ignore events before
   * then, so heights are first read after a full layout pass.
   */
  private var layoutReady = false

  /**
   * Filled lazily by getWindowToken. It stays null until the decor view has a token.
   */
  private var windowToken: IBinder? = null

  lateinit var parentView: ViewGroup

  lateinit var recyclerViewManager: RecyclerViewManager

  private lateinit var scrollBarView: ScrollbarView
  private lateinit var scrollbarHandle: ScrollbarHandle
  private lateinit var recyclerView: RecyclerView
  var subActivity: HomeItemView? = null
  private lateinit var largeFab: FloatingActionButton
  private lateinit var guidelineTop: Guideline
  private lateinit var guidelineBottom: Guideline

  private lateinit var scrollbar: ScrollbarController

  private lateinit var actionsSubActivity: ActionsSubActivity

  //region toolbar members
  private lateinit var toolbarBoxView: View
  private lateinit var toolbarView: Toolbar
  private lateinit var toolbarTextView: TextView
  private lateinit var backDrawable: Drawable
  /**
   * The state animateToolbar last moved to. Repeated calls with the same value return early.
   */
  private var toolbarVisible: Boolean = false
  private lateinit var overflowDrawable: Drawable
  private lateinit var customSearchView: CustomSearchView
  //endregion

  private fun updateHeightUtilWidth() {
    heightUtil.setWidth(scrollBarView.width)
  }

  private fun openPro() {
    PurchaseProActivity.launch(mainViewModel, this)
  }

  /**
   * Looks up the views under the root. The FAB gets both a click listener and a touch listener
   * that feeds a GestureHelper, so long-press and upward fling are detected alongside the normal
   * click. This must run before the RecyclerViewManager is built in onCreate, and it ends by
   * calling setupToolbar.
   */
  @SuppressLint("ClickableViewAccessibility")
  private fun bindViews() {
    parentView = findViewById(R.id.root_view)
    scrollBarView = parentView.findViewById(R.id.scroll_view)
    scrollbarHandle = parentView.findViewById(R.id.scrollbar_handle)

    recyclerView = scrollBarView.findViewById(R.id.recycler_view)

    largeFab = parentView.findViewById(R.id.large_fab)
    guidelineTop = parentView.findViewById(R.id.guideline_top)
    guidelineBottom = parentView.findViewById(R.id.guideline_bottom)
    toolbarBoxView = parentView.findViewById(R.id.toolbar_box)
    toolbarView = toolbarBoxView.findViewById(R.id.toolbar)
    customSearchView = toolbarView.findViewById(R.id.toolbar_search_view)

    val gestureHelper = GestureHelper(this, object : GestureDetector.OnGestureListener {
      override fun onSingleTapUp(event: MotionEvent): Boolean {
        return false
      }

      override fun onShowPress(event: MotionEvent) {
      }

      override fun onScroll(e1: MotionEvent?, e2: MotionEvent, f1: Float, f2: Float): Boolean {
        return false
      }

      override fun onLongPress(event: MotionEvent) {
        mainViewModel.homeScreen.onFabLongClick()
      }

      // Accepts only an upward fling whose vertical speed beats the horizontal one. For example,
      // f1=200 and f2=-800 qualifies, while f1=900 and f2=-800 does not. When it qualifies, the
      // result is whatever onSwipeUp returns.
      override fun onFling(e1: MotionEvent?, e2: MotionEvent, f1: Float, f2: Float): Boolean {
        return f2 < 0 && (-f2) > Math.abs(f1) && !destroyed
            && mainViewModel.homeScreen.onSwipeUp()
      }

      override fun onDown(event: MotionEvent): Boolean {
        return false
      }
    })
    gestureHelper.setIsLongpressEnabled(true)

    largeFab.setOnClickListener {
      if (destroyed) {
        return@setOnClickListener
      }
      mainViewModel.homeScreen.onFabClick()
    }
    // The forwarder returns false, so the FAB still processes the touch and its click listener
    // still fires.
    largeFab.setOnTouchListener(TouchForwarder(gestureHelper))

    val scrimView = parentView.findViewById<View>(R.id.scrim_view_top)
    initScrim(scrimView)

    setupToolbar()
  }

  /**
   * Makes the toolbar the action bar and keeps references to the wrapped back and overflow icons,
   * so the color-scheme observer can tint them later. It also wires the search view's focus, text
   * and close events to the current screen.
   */
  private fun setupToolbar() {
    // toolbar
    setSupportActionBar(toolbarView)
    // Fails fast with a RuntimeException if no action bar was created from the toolbar.
    val actionBar = supportActionBar ?: throw java.lang.RuntimeException()
    backDrawable = LauncherUtil.mutateAndWrapDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)!!)
    overflowDrawable = LauncherUtil.mutateAndWrapDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_more_vert_white_24dp)!!)
    actionBar.setHomeAsUpIndicator(backDrawable)

    toolbarView.overflowIcon = overflowDrawable
    toolbarView.setNavigationOnClickListener {
      if (destroyed) {
        return@setNavigationOnClickListener
      }
      activityInputReceiver.onBackPressed()
    }

    toolbarTextView = findViewById(R.id.toolbar_text)
    // On focus gain, screen 11 opens its pack picker and screen 1 opens search through tasks. On
    // focus loss, screens 5 and 12 end search only when the query is empty, so a typed query keeps
    // search mode active.
    customSearchView.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
      if (destroyed) {
        return@OnFocusChangeListener
      }

      if (hasFocus) {
        if (mainViewModel.homeScreen.currentScreenId == 11) {
          (mainViewModel.homeScreen.getCurrentScreen() as SelectCustomIconScreen).openPackPicker()
        } else if (mainViewModel.homeScreen.currentScreenId == 1) {
          mainViewModel.tasks.openSearch()
        }
      } else {
        if (mainViewModel.homeScreen.currentScreenId == 5) {
          if ((mainViewModel.homeScreen.getCurrentScreen() as SearchScreen).isQueryEmpty()) {
            activityInputReceiver.setSearchActive(false)
          }
        } else if (mainViewModel.homeScreen.currentScreenId == 12) {
          if ((mainViewModel.homeScreen.getCurrentScreen() as SearchCustomIconsScreen).isQueryEmpty()) {
            activityInputReceiver.setSearchActive(false)
          }
        }
      }
    })
    // Text is forwarded only while tasks report search as active, and only for screen 5 or 12,
    // each cast to its own screen type. Other ids ignore the text, and a null text becomes an
    // empty string. The method always reports the change as handled.
    customSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextChange(s: String?): Boolean {
        if (!destroyed && mainViewModel.tasks.isSearchActive()) {
          val currentScreenId = mainViewModel.homeScreen.currentScreenId
          val query = s ?: ""
          when (currentScreenId) {
            5 -> {
              (mainViewModel.homeScreen.getCurrentScreen() as SearchScreen).updateQuery(query)
            }
            12 -> {
              (mainViewModel.homeScreen.getCurrentScreen() as SearchCustomIconsScreen).search(query)
            }
          }
        }

        return true
      }

      // Submission is handled only on screen 5; returning false elsewhere leaves SearchView's
      // default behaviour. A query starting with '/' is tried as a command without the slash, so
      // "/Pro" becomes "Pro", which runSecretCommand lowercases. An unknown command falls through
      // to clickFirstItem.
      override fun onQueryTextSubmit(query: String): Boolean {
        if (mainViewModel.homeScreen.currentScreenId != 5) {
          return false
        }

        if (!TextUtils.isEmpty(query)) {
          if (query[0] == '/') {
            // secret command
            if (runSecretCommand(query.substring(1))) {
              return true
            }
          }
        }

        mainViewModel.homeScreen.clickFirstItem()

        return true
      }
    })
    // Returns false so SearchView still performs its own collapse. On screen 5 it also turns off
    // search mode.
    customSearchView.setOnCloseListener(object : SearchView.OnCloseListener {
      override fun onClose(): Boolean {
        if (destroyed) {
          return false
        }

        if (mainViewModel.homeScreen.currentScreenId == 5) {
          activityInputReceiver.setSearchActive(false)
        }
        return false
      }
    })

    // Maps searchActive=true to an expanded search view (iconified=false) and false to a collapsed
    // one.
    mainViewModel.tasks.searchActive.observe(this, Observer {
      if (!destroyed && it != null) {
        customSearchView.setIconified(!it)
        // retry when the first call left the state unchanged
        if (customSearchView.isIconified == it) {
          customSearchView.setIconified(!it)
        }
        // Reads the search view's actual state rather than the value it was given, so the title
        // text shows only when the search view really is collapsed, even if both calls above left
        // it unchanged.
        toolbarTextView.visibility = if (customSearchView.isIconified) View.VISIBLE else View.GONE
      }
    })
  }

  /**
   * In edit mode the scroll view is clipped below the top offset. For example, a top offset of 48
   * on a 1000px-tall view gives Rect(0, 48, width, 1000). Otherwise the clip is cleared with null.
   */
  private fun updateClipBounds() {
    scrollBarView.setClipBounds(
        if (mainViewModel.iconGrid.isEditMode) {
          Rect(0, heightUtil.getTopOffset(), scrollBarView.width, scrollBarView.height)
        } else {
          null
        }
    )
  }

  /**
   * Moves the top guideline to the status bar height and the bottom guideline to the bottom
   * offset, reassigning layoutParams only for a value that differs. When nothing changed, no
   * layout pass follows, so updateLayoutHeights is called directly instead of through
   * onLayoutChange.
   */
  private fun updateGuidelines() {
    val paramsTop = guidelineTop.layoutParams as ConstraintLayout.LayoutParams
    val paramsBottom = guidelineBottom.layoutParams as ConstraintLayout.LayoutParams

    val statusBarHeight = heightUtil.getStatusBarHeight()
    val bottomOffset = heightUtil.getBottomOffset()

    var changed = false
    if (paramsTop.guideBegin != statusBarHeight) {
      paramsTop.guideBegin = heightUtil.getStatusBarHeight()
      guidelineTop.layoutParams = paramsTop
      changed = true
    }
    if (paramsBottom.guideEnd != bottomOffset) {
      paramsBottom.guideEnd = heightUtil.getBottomOffset()
      guidelineBottom.layoutParams = paramsBottom
      changed = true
    }
    if (changed) {
      parentView.requestLayout()
      parentView.invalidate()
    } else {
      updateLayoutHeights()
    }
  }

  /**
   * Hides the status bar only when the preference is on and the current entitlements include pro.
   * It runs again on a matching preference change and on any entitlements change.
   */
  private fun updateStatusBar() {
    setImmersiveEnabled(
        mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false) && mainViewModel.dataBinder.currentEntitlements().hasPro())
  }

  /**
   * Registers lifecycle-bound observers that use scrollbar, recyclerViewManager and
   * actionsSubActivity. It therefore must run after onCreate creates them, and it ends by binding
   * tasks and the overlay queue to this activity.
   */
  private fun observeViewModel() {
    val hsv = mainViewModel.scrollbar
    hsv.getSectionsData().observe(this, Observer { t -> if (t != null) scrollbar.setSections(t) })
    hsv.getScrollbarVisibleData().observe(this, Observer { t -> if (t != null) scrollbar.setVisibleState(t) })

    val shortcutsLoader = mainViewModel.shortcutsLoader
    // The !! means a null busy or loading value throws instead of being skipped.
    shortcutsLoader.busyState.observe(this, Observer { actionsSubActivity.setBusy(it!!) })
    shortcutsLoader.loadingState.observe(this, Observer { actionsSubActivity.setLoading(it!!) })

    mainViewModel.scrollbarDragState.recyclerEnabled.observe(this, Observer {
      recyclerViewManager.setEnabled(it!!)
    })

    mainViewModel.tasks.settingsHintVisible.observe(this, Observer { if (it != null) scrollbar.setSettingsHintVisible(it) })

    val iconGrid = mainViewModel.iconGrid
    // A null title hides the toolbar; a non-null title sets the text and then shows it.
    iconGrid.title.observe(this, Observer { t ->
      val hasTitle = t != null
      if (hasTitle) {
        toolbarTextView.text = t
      }
      animateToolbar(hasTitle)
    })
    iconGrid.searchViewVisible.observe(this, Observer { t -> customSearchView.visibility = if (LauncherUtil.isTrue(t)) View.VISIBLE else View.GONE })
    iconGrid.homeAsUpEnabled.observe(this, Observer { t ->
      if (t == null) {
        return@Observer
      }
      val actionBar = supportActionBar
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(t)
        actionBar.setHomeButtonEnabled(t)
      }
    })
    // With no current icon, the FAB simply shows or hides depending on whether the new icon
    // exists. When an existing icon is replaced by another, the FAB hides first and shows again in
    // onHidden only if iconGrid still wants it visible. Errors there are reported through
    // ErrorToaster.
    iconGrid.fabIcon.observe(this, Observer { l: TintedDrawable? ->
      val drawable = l?.drawable

      val hasExistingIcon = largeFab.drawable != null
      val hasNewIcon = drawable != null

      largeFab.setImageDrawable(drawable)
      if (!hasExistingIcon) {
        if (hasNewIcon) {
          largeFab.show()
        } else {
          largeFab.hide()
        }
      } else {
        if (hasNewIcon) {
          largeFab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
            override fun onHidden(fab: FloatingActionButton) {
              try {
                if (!destroyed && iconGrid.isFabVisible()) {
                  largeFab.show()
                }
              } catch (e: Exception) {
                ErrorToaster.report(e)
              }
            }
          })
        } else {
          largeFab.hide()
        }
      }
    })
    val wallpaperThemeManager = mainViewModel.wallpaperThemeManager
    // Each scheme update retints the toolbar icons and text, the back and overflow drawables, the
    // search view, the scrollbar and the FAB in one pass.
    wallpaperThemeManager.getColorSchemeLiveData().observe(this, Observer {
      if (it != null) {
        UiUtil.setLightDarkIcons(it.isLightBackground, toolbarView)
        toolbarTextView.setTextColor(it.textColor)
        DrawableCompat.setTint(backDrawable, it.textColor)
        DrawableCompat.setTint(overflowDrawable, it.textColor)

        customSearchView.setColors(it.primaryColor, it.textColor)
        scrollbar.setColors(it.isLightBackground, it.textColor)
        mainViewModel.iconGrid.applyFabColors(largeFab, it.primaryColor, it.isLightBackground)
      }
    })

    mainViewModel.tasks.animationsEnabled.observe(this, Observer { if (it != null) recyclerViewManager.setAnimationsEnabled(it) })
    mainViewModel.tasks.bindActivity(this)
    mainViewModel.overlayQueue.attach(this)
  }

  /**
   * Stores the scroll view height first, then recomputes the toolbar layout and the clip bounds,
   * both of which read heightUtil.
   */
  private fun updateLayoutHeights() {
    heightUtil.setHeight(scrollBarView.height)
    updateToolbarLayout()
    updateClipBounds()
  }

  /**
   * The box height is status bar + toolbar + top offset, and the inner toolbar height is toolbar −
   * top offset. For example, 24, 56 and 8 give a box of 88 and a toolbar of 48.
   */
  private fun updateToolbarLayout() {
    val params = toolbarBoxView.layoutParams
    params.height = (heightUtil.getStatusBarHeight()
        + heightUtil.getToolbarHeight()
        + heightUtil.getTopOffset())
    toolbarBoxView.layoutParams = params

    val toolbarParams = toolbarView.layoutParams as ConstraintLayout.LayoutParams
    toolbarParams.height = heightUtil.getToolbarHeight() - heightUtil.getTopOffset()
    toolbarView.layoutParams = toolbarParams
  }

  /**
   * The result is offered in turn to the widget host, the shortcut helper and then
   * ActivityResultHandler. The first handler that returns true consumes it.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (destroyed) {
      return
    }

    if (mainViewModel.widgetHost.handleActivityResult(this, requestCode, resultCode, data)) {
      return
    }

    if (mainViewModel.shortcutHelper.onActivityResult(this, requestCode, resultCode, data)) {
      return
    }

    ActivityResultHandler.onActivityResult(mainViewModel, this, requestCode, resultCode, data)
  }

  /**
   * hasInsetsChanged is evaluated on every call, before layoutReady is checked. Before the first
   * layout, onGlobalLayout does the guideline update instead. The insets are returned unchanged.
   */
  override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
    if (!destroyed) {
      if (heightUtil.hasInsetsChanged(insets) && layoutReady) {
        updateGuidelines()
      }
    }
    return insets
  }

  override fun onBackPressed() {
    activityInputReceiver.onBackPressed()
  }

  /**
   * The component is fetched before super.onCreate. Orientation and theme are set before
   * setContentView, so the layout inflates with that theme. bindViews runs before the
   * RecyclerViewManager is built, the observers are registered after every view and helper exists,
   * and activityInputReceiver.onCreate runs last.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    mainViewModel = LauncherApplication.getLauncherComponent(this)

    super.onCreate(savedInstanceState)

    LauncherUtil.initResources(resources)

    setOrientationAllowed(resources.getBoolean(R.bool.allow_rotation))

    setTheme(mainViewModel.wallpaperThemeManager.getHomeThemeRes())

    setContentView(R.layout.activity_home)

    mainViewModel.scrollbarDragState.setStarted(true)

    heightUtil = mainViewModel.dimensionUnits
    activityInputReceiver = mainViewModel.activityInputReceiver

    bindViews()

    recyclerViewManager = RecyclerViewManager(
        mainViewModel,
        recyclerView,
        scrollBarView,
        scrollbarHandle)
    scrollbar = recyclerViewManager.getScrollbar()

    actionsSubActivity = ActionsSubActivity(mainViewModel, parentView)

    heightUtil.addListener(scrollbar, false)
    scrollBarView.addOnLayoutChangeListener(this)
    parentView.setOnApplyWindowInsetsListener(this)
    parentView.viewTreeObserver.addOnGlobalLayoutListener(this)

    observeViewModel()
    mainViewModel.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

    mainViewModel.dataBinder.addListener(this, false)

    updateStatusBar()
    activityInputReceiver.onCreate()
  }

  /**
   * Marks the activity destroyed, then releases the managers and unregisters the preference,
   * entitlement and dimension listeners added in onCreate.
   */
  override fun onDestroy() {
    super.onDestroy()

    destroyed = true

    recyclerViewManager.release()

    actionsSubActivity.release()

    mainViewModel.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)

    mainViewModel.dataBinder.removeListener(this)

    heightUtil.removeListener(scrollbar)

    activityInputReceiver.onDestroy()
  }

  /**
   * Runs once, because the listener removes itself first. layoutReady is set even after
   * destruction; otherwise this does the first guideline update and centers the wallpaper offsets
   * when a window token exists.
   */
  override fun onGlobalLayout() {
    parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)

    layoutReady = true
    if (destroyed) {
      return
    }

    updateGuidelines()
    val windowToken = getWindowToken()

    if (windowToken != null) {
      mainViewModel.wallpaperThemeManager.centerWallpaperOffsets(windowToken)
    }
  }

  /**
   * A change to the top or bottom edge recomputes the heights, and a change to the left or right
   * edge updates the width. Both are ignored before the first layout or after destruction.
   */
  override fun onLayoutChange(
      v: View, left: Int, top: Int, right: Int,
      bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int,
      oldBottom: Int) {

    if (!destroyed && layoutReady) {
      if (oldTop != top || oldBottom != bottom) {
        updateLayoutHeights()
      }

      if (oldLeft != left || oldRight != right) {
        updateHeightUtilWidth()
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (Intent.ACTION_MAIN == intent.action) {
      val launchedFresh: Boolean
      // True only when the window already had focus and the intent does not carry
      // FLAG_ACTIVITY_BROUGHT_TO_FRONT.
      launchedFresh = windowFocused && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
      activityInputReceiver.onNewIntent(this, launchedFresh)
    }
  }

  override fun onPause() {
    // Sends a null screen variable before the activity pauses.
    KustomVariableSender.sendScreenVariable(mainViewModel.context, null)

    super.onPause()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    ActivityResultHandler.onPermissionsResult(this, mainViewModel, requestCode, grantResults)
  }

  override fun onResume() {
    super.onResume()
    mainViewModel.homeScreen.onStart()
  }

  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
    // Only the hide-status-bar key triggers work; any other key, or a null key, is ignored.
    if ("dralalio.launcher.key.HIDE_STATUS_BAR" == key) {
      updateStatusBar()
    }
  }

  override fun onStart() {
    super.onStart()
    activityInputReceiver.onStart(this)
    // On a first start the decor view may have no token yet, and then this is skipped;
    // onGlobalLayout repeats the centering after layout.
    val windowToken = getWindowToken()

    if (windowToken != null) {
      mainViewModel.wallpaperThemeManager.centerWallpaperOffsets(windowToken)
    }
  }

  override fun onStop() {
    super.onStop()
    activityInputReceiver.onStop()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    windowFocused = hasFocus
  }

  /**
   * Caches the first non-null token from the decor view. peekDecorView does not create the decor
   * view, so this returns null until a window exists.
   */
  fun getWindowToken(): IBinder? {
    val token = windowToken
    if (token != null) {
      return token
    }

    val decorView = window.peekDecorView()
    if (decorView != null) {
      windowToken = decorView.windowToken
    }

    return windowToken
  }

  override fun getExtraUiFlags(): Int {
    // Asks for content to be laid out behind the navigation bar.
    return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
  }

  /**
   * On the first open, hides the settings hint and stores a flag, so later opens skip that step.
   * Every open then logs the event and starts SettingsActivity with a slide transition.
   */
  fun openSettings() {
    if (!mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
      mainViewModel.tasks.settingsHintVisible.value = false
      mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true).apply()
    }

    mainViewModel.eventLogger.logEvent("hsi_open_settings")
    val intent = Intent(this, SettingsActivity::class.java)
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
  }

  private fun setOrientationAllowed(allowed: Boolean) {
    // When rotation is allowed, the system chooses the orientation; otherwise the sensor is
    // ignored.
    requestedOrientation = (if (allowed) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
  }

  /**
   * Showing slides the box down from one box height above over 100 ms and makes it visible at
   * once; when the slide ends on screen 5, search is activated. Hiding closes the options menu,
   * then slides the box up over 200 ms and makes it INVISIBLE, which keeps its layout space. The
   * slide-up is skipped if the box is not visible.
   */
  private fun animateToolbar(isShowing: Boolean) {
    if (toolbarVisible == isShowing) {
      return
    }
    toolbarVisible = isShowing

    if (isShowing) {
      val a = TranslateAnimation(0.0f, 0.0f, (-toolbarBoxView.height).toFloat(), 0.0f)
      a.duration = 100
      a.interpolator = CircularReveal.decelerateInterpolator
      a.setAnimationListener(object : AnimationAdapter() {
        override fun onAnimationEnd(animation: Animation) {
          if (mainViewModel.homeScreen.currentScreenId == 5) {
            mainViewModel.tasks.setSearchActive(true)
          }
        }
      })
      toolbarBoxView.startAnimation(a)
      toolbarBoxView.visibility = View.VISIBLE
    } else {
      closeOptionsMenu()
      if (toolbarBoxView.visibility == View.VISIBLE) {

        val a = TranslateAnimation(0.0f, 0.0f, 0.0f, (-toolbarBoxView.height).toFloat())
        a.duration = 200
        a.interpolator = CircularReveal.accelerateInterpolator
        a.setAnimationListener(object : AnimationAdapter() {
          override fun onAnimationEnd(animation: Animation) {
            if (!destroyed) {
              toolbarBoxView.visibility = View.INVISIBLE
            }
          }
        })
        toolbarBoxView.startAnimation(a)
      }
    }
  }

  override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) {
    updateStatusBar()
  }

  /**
   * Dispatches numbered action codes. Codes 1, 40, 41 and 42 act only when data has the expected
   * type, and code 28 passes null when it does not. Codes not listed do nothing. Code 37 is the
   * one the screenshot overlay posts.
   */
  @SuppressLint("SwitchIntDef")
  fun handleAction(action: Int, data: Any?) {
    when (action) {
      0 -> {
        recyclerView.scrollToPosition(0)
      }
      1 -> {
        if (data is RecyclerView.ViewHolder) {
          recyclerViewManager.startDrag(data)
        }
      }
      2 -> openSettings()
      3 -> {
        mainViewModel.detailsManager.openDetails(this)
      }
      6 -> {
        scrollbar.show()
      }
      7 -> {
        scrollbar.hide(false)
      }
      8 -> {
        scrollbar.reset()
      }
      9 -> {
        DialogUtil.showChangelogWidgetsDialog(mainViewModel, this)
      }
      10 -> {
        DialogUtil.showTooManyFavoritesDialog(mainViewModel, this)
      }
      13 -> {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.INTENT_EXTRA_TYPE, WebViewActivity.TYPE_PRIVACY_POLICY)
        startActivity(intent)
      }
      14 -> {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.INTENT_EXTRA_TYPE, WebViewActivity.TYPE_TERMS_OF_SERVICE)
        startActivity(intent)
      }
      15 -> {
        DialogUtil.showMissingNotificationAccessDialog(mainViewModel.notificationHandler,
            mainViewModel, this)
      }
      16 -> {
        mainViewModel.scrollbar.dropPendingItem(scrollbar)
      }
      17 -> {
        mainViewModel.wallpaperThemeManager.openWallpaperPicker(this)
      }
      18 -> {
        ActivityResultHandler.onActivityAttached(this)
      }
      26 -> {
        val nh = mainViewModel.notificationHandler
        DialogUtil.showNotificationsBrokenDialog(nh, mainViewModel, this)
      }
      27 -> mainViewModel.homeScreen.switchToScreen(5)
      28 -> {
        mainViewModel.widgetHost.pickWidget(this, data as? android.appwidget.AppWidgetProviderInfo)
      }
      29 -> {
        // Codes 29 and 30 turn on and off the recycler view's request that its parents not
        // intercept touches.
        recyclerView.requestDisallowInterceptTouchEvent(true)
      }
      30 -> {
        recyclerView.requestDisallowInterceptTouchEvent(false)
      }
      33 -> {
        startActivity(Intent(this, NiagaraStreamActivity::class.java))
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
      }
      34 -> {
        openPro()
      }
      35 -> {
        SesameFrontend.setIntegrationDialog(mainViewModel.context,
            R.layout.dialog_sesame_confirmation, R.id.button_positive, R.id.button_negative)
        SesameFrontend.showIntegrationDialog(this)
      }
      36 -> {
        val nh = mainViewModel.notificationHandler
        DialogUtil.showNotificationDotsDialog(nh, mainViewModel, this)
      }
      37 -> {
        ScreenshotSaver(mainViewModel, this, parentView)
      }
      38 -> DialogUtil.showLongPressTutorialDialog(this)
      39 -> {
        DialogUtil.showNoFavoritesDialog(mainViewModel, this)
      }
      40 -> {
        if (data is Point) {
          val windowToken = getWindowToken()
          if (windowToken != null) {
            mainViewModel.wallpaperThemeManager.sendWallpaperTap(windowToken, data)
          }
        }
      }
      41 -> {
        if (data is CharSequence) {
          actionsSubActivity.show(data)
        }
      }
      42 -> {
        if (data is ExternalItemInfo) {
          mainViewModel.shortcutHelper.requestShortcutCreation(this, data)
        }
      }
      43 -> {
        val controller = mainViewModel.atAGlanceManager.weather
        controller?.chooseLocation(this, true)
      }
      44 -> {
        mainViewModel.homeScreen.switchToMainScreen()
      }
      45 -> recreate()
      46 -> mainViewModel.homeScreen.onSwipeUp()
    }
  }

  /**
   * Lowercases the command and strips all whitespace, so " Widget Filled " becomes "widgetfilled".
   * A recognised command shows a toast and returns true. An unrecognised command, or "2019"
   * without pro, returns false, so submit falls back to clickFirstItem.
   */
  @SuppressLint("ApplySharedPref")
  private fun runSecretCommand(command: String): Boolean {
    val cleaned = command.toLowerCase(Locale.ROOT).replace("\\s+".toRegex(), "")

    if ("ibims1toolbar" == cleaned) {
      mainViewModel.homeScreen.switchToScreen(1)
      mainViewModel.homeScreen.getAllAppsScreen().enableToolbar()
    } else if ("onboarding" == cleaned) {
      FirstBootSetup(mainViewModel, true)
    } else if ("infotest" == cleaned) {
      mainViewModel.homeScreen.switchToScreen(13)
    } else if ("demo" == cleaned) {
      mainViewModel.homeScreen.refreshCurrentScreen()
    } else if ("notification" == cleaned || "notifications" == cleaned) {
      DialogUtil.showNotificationLogDialog(mainViewModel, this)
    } else if ("dumpusage" == cleaned || "usagedump" == cleaned) {
      DialogUtil.showUsageDumpDialog(mainViewModel, this)
    } else if ("receipt" == cleaned || "order" == cleaned || "orders" == cleaned || "ordernumber" == cleaned) {
      DialogUtil.showOrderIdDialog(mainViewModel, this)
    } else if ("widgetdefault" == cleaned) {
      mainViewModel.widgetHost.setWidgetStyle(0)
      mainViewModel.homeScreen.refreshCurrentScreen()
    } else if ("widgetfilled" == cleaned) {
      mainViewModel.widgetHost.setWidgetStyle(2)
      mainViewModel.homeScreen.refreshCurrentScreen()
    } else if ("screenshot" == cleaned) {
      // Toggles an overlay view: an existing one is removed, otherwise one is inflated and added.
      // Tapping it posts action 37 after 2 s.
      var screenshotListener = parentView.findViewById<View>(R.id.screenshot_listener)
      if (screenshotListener != null) {
        parentView.removeView(screenshotListener)
      } else {
        val inflater = layoutInflater
        screenshotListener = inflater.inflate(R.layout.screenshot_listener, parentView, false)
        parentView.addView(screenshotListener)
        screenshotListener.setOnClickListener {
          // slightly delayed screenshot
          mainViewModel.launch {
            delay(2000)
            mainViewModel.tasks.postAction(37)
          }
        }
      }
      mainViewModel.homeScreen.refreshCurrentScreen()
    } else if ("legacyweather" == cleaned) {
      mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true).apply()
    } else if ("swapaglance" == cleaned) {
      mainViewModel.homeScreen.refreshCurrentScreen()
      mainViewModel.homeScreen.getHomeScreen().toggleClockSwap()
    } else if ("bundlecharacters" == cleaned) {
      // Reads the current value (default true), announces the new state, then flips it 2 s later.
      // commit finishes writing before UiUtil.refresh runs.
      val bundleCurrent = mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)
      Toast.makeText(
          this,
          "Character bundling " + if (bundleCurrent) "disabled" else "enabled",
          Toast.LENGTH_SHORT)
          .show()
      Handler().postDelayed({
        mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", !bundleCurrent).commit()
        UiUtil.refresh(this@HomeActivity)
      }, 2000)
    } else if ("pro" == cleaned) {
      openPro()
    } else if ("clearlocation" == cleaned) {
      val location = mainViewModel.atAGlanceManager.weather
      location?.clearLocation()
    } else if ("2019" == cleaned) {
      if (!mainViewModel.dataBinder.currentEntitlements().hasPro()) {
        return false
      }
      mainViewModel.homeScreen.refreshCurrentScreen()
      mainViewModel.overlayQueue.add(HomeScreenFactory(mainViewModel))
    } else {
      // resize.<size>.<widget height>
      val args = cleaned.split('.')
      // Splits on '.', so "resize.5.300" gives size 5 and height 300. A wrong part count or a
      // non-integer part returns false; split always yields at least one element.
      if (args[0] != "resize") {
        return false
      }
      if (args.size != 3) {
        return false
      }

      val size = args[1].toIntOrNull() ?: return false
      val height = args[2].toIntOrNull() ?: return false

      // setSize is followed by recalculate so the derived dimensions follow the new size.
      mainViewModel.dimensionUnits.setSize(size)
      mainViewModel.dimensionUnits.recalculate()

      val feedManager = mainViewModel.feedManager
      // Only the widget feed's item is resized, and only if it is a WidgetItem.
      val widget = feedManager.widgetFeed.feedItem
      if (widget is WidgetItem) {
        widget.updateHeight(height)

        mainViewModel.launch {
          // The height is saved on the IO dispatcher inside the component's coroutine scope, off
          // the main thread.
          withContext(Dispatchers.IO) { widget.saveHeight() }
        }
      }

      mainViewModel.homeScreen.refreshCurrentScreen()
    }

    // Shows a short confirmation toast for every handled command.
    Toast.makeText(this, "\uD83D\uDCA1", Toast.LENGTH_SHORT).show()
    return true
  }

  companion object
}
