/*
 * Lists the notifications the handler holds in a plain ListView, sorted by timestamp with the
 * newest first. The list is a snapshot taken in onCreate and does not change while the activity is
 * open. Each row shows the title, or the package name when there is none, over the text. A tap
 * calls the notification's performClick with the tapped row.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.LauncherNotification

/**
 * The notification stream: every active notification the dots manager holds, newest first. A tap
 * opens the notification.
 */
class NiagaraStreamActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val mainViewModel = LauncherApplication.getLauncherComponent(this)
        // The theme is set before super.onCreate, as on the settings screen.
        setTheme(mainViewModel.wallpaperThemeManager.getSettingsThemeRes())
        super.onCreate(savedInstanceState)
        title = getString(R.string.notification_stream_title)

        val notifications = mainViewModel.notificationHandler.getAllNotifications().sortedByDescending { it.timestamp }
        val listView = ListView(this)
        listView.emptyView = TextView(this).apply {
            setText(R.string.notification_stream_empty)
            // Starts hidden; ListView shows it only when the adapter is empty.
            visibility = View.GONE
        }
        // simple_list_item_2 with text1 as the adapter's text view; getView then overwrites both
        // lines.
        listView.adapter = object : ArrayAdapter<LauncherNotification>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notifications) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val notification = getItem(position)!!
                view.findViewById<TextView>(android.R.id.text1).text = notification.title ?: notification.sbn.packageName
                view.findViewById<TextView>(android.R.id.text2).text = notification.text
                return view
            }
        }
        // Indexes the same sorted list the adapter holds, so a position maps straight to its
        // notification.
        listView.setOnItemClickListener { _, view, position, _ -> notifications[position].performClick(view) }
        // After this the empty view is added to the content's parent, because ListView can show it
        // only once it is in the view hierarchy.
        setContentView(listView)
        (listView.parent as? ViewGroup)?.addView(listView.emptyView)
    }
}
