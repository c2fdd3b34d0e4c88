/*
 * Hosts the SettingsScreen from mainViewModel in a bare RecyclerView and routes the activity's
 * events into it. The theme comes from the wallpaper theme manager. The screen is attached to this
 * activity for its dialogs and detached on destroy. The font picker's result is passed back to
 * onFontPicked, and back presses first let the preferences adapter leave a sub screen.
 */
package dralalio.launcher.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent

/**
 * Shows the model's settings screen. Leaving the activity for good closes the screen, so the next
 * visit builds it again with fresh summaries.
 */
class SettingsActivity : AppCompatActivity() {
    private lateinit var mainViewModel: LauncherComponent
    private lateinit var settingsScreen: SettingsScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        mainViewModel = LauncherApplication.getLauncherComponent(this)
        // The theme must be set before super.onCreate so the action bar and views are created with
        // it.
        setTheme(mainViewModel.wallpaperThemeManager.getSettingsThemeRes())
        super.onCreate(savedInstanceState)

        title = getString(R.string.pref_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        settingsScreen = mainViewModel.getSettingsScreen()
        // Attaching gives the screen's click handlers this activity for dialogs and pickers;
        // without it they do nothing, since each one checks activity for null.
        settingsScreen.attach(this)
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@SettingsActivity)
            adapter = settingsScreen.adapter
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful font pick is forwarded; a cancelled picker, or any other request code,
        // is ignored.
        if (requestCode == SettingsScreen.REQUEST_FONT && resultCode == RESULT_OK) {
            settingsScreen.onFontPicked(data?.data)
        }
    }

    override fun onBackPressed() {
        // A sub screen goes back to the list before the activity closes.
        if (!settingsScreen.adapter.goBack()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // detach compares by identity, so it clears the screen's activity only if no other
        // instance has attached since.
        settingsScreen.detach(this)
        // isFinishing separates leaving from a configuration change, where the activity is
        // recreated and the screen is kept.
        if (isFinishing) {
            mainViewModel.closeSettings()
        }
        super.onDestroy()
    }
}
