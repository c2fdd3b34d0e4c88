/*
 * Each property calls findViewById every time it is read, so nothing is cached. The view type
 * comes from the property's declared type through findViewById's generic parameter.
 */
package kotlinx.android.synthetic.main.activity_rename_app

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.util.DismissView

// The views of layout activity_rename_app, looked up by id.

val Activity.edit_text: EditText get() = findViewById(R.id.edit_text)
val Activity.header_text_view: TextView get() = findViewById(R.id.header_text_view)
val Activity.restore_button: View get() = findViewById(R.id.restore_button)
val Activity.button_positive: View get() = findViewById(R.id.button_positive)
/**
 * The declared type decides the cast, so the view with this id in the layout must be a
 * DismissView.
 */
val Activity.dismiss_view: DismissView get() = findViewById(R.id.dismiss_view)
val Activity.icon_image_view: ImageView get() = findViewById(R.id.icon_image_view)
