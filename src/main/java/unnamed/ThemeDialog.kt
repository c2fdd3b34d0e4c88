/*
 * Wraps a platform Dialog built from one layout and drives its views directly. Setters return the
 * ThemeDialog for chaining. Text setters hide their view when given empty text, and buttons and
 * the list become visible only once set up. A positive click first runs any pending list
 * selection, then the text-input callback, then the button's own callback. The dialog then
 * dismisses if autoDismiss is still true. ListDialogs and ChoiceDialogs are shorthands that call
 * showList with fixed choice and dismiss settings.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import dralalio.launcher.R

/**
 * The launcher's dialog: title, icon, message, an optional list or text input, and a negative and a
 * positive button. Every setter can also be called while the dialog is showing. A button or list
 * click dismisses the dialog unless [noAutoDismiss] was called.
 */
class ThemeDialog(val activity: Activity) {
    /**
     * The title feature must be requested before setContentView, so the window loses its own title
     * while the layout supplies one.
     */
    private val dialog = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_theme)
    }
    val context: Context get() = dialog.context

    /**
     * Views are looked up once, right after the layout is set. Every id must exist in the layout,
     * or construction fails when null meets a non-null property.
     */
    private val iconView: ImageView = dialog.findViewById(R.id.dialog_icon)
    private val titleView: TextView = dialog.findViewById(R.id.dialog_title)
    private val messageView: TextView = dialog.findViewById(R.id.dialog_message)
    private val inputView: EditText = dialog.findViewById(R.id.dialog_input)
    private val listView: ListView = dialog.findViewById(R.id.dialog_list)
    private val positiveView: Button = dialog.findViewById(R.id.dialog_positive)
    private val negativeView: Button = dialog.findViewById(R.id.dialog_negative)

    /**
     * Buttons read this at click time, so noAutoDismiss also affects buttons set before it.
     * listChoice copies the value at call time, so for a list noAutoDismiss must be called first.
     */
    private var autoDismiss = true
    /**
     * Set by textInput. Each positive click hands it the field's current text.
     */
    private var inputCallback: ((ThemeDialog, CharSequence) -> Unit)? = null
    /**
     * Holds the list click that waits for the positive button. A later list click replaces it, so
     * only the last choice runs.
     */
    private var pendingSelection: (() -> Unit)? = null

    /**
     * getString drops styling, whereas setMessage keeps it through getText.
     */
    fun setTitle(res: Int) = setTitle(text = activity.getString(res))

    fun setTitle(text: CharSequence) = apply { show(titleView, text) }

    fun title(res: Int) = setTitle(res)

    fun setMessage(res: Int) = setMessage(text = activity.getText(res))

    fun setMessage(text: CharSequence) = apply { show(messageView, text) }

    /**
     * text wins over res. With neither given, the message is empty and therefore hidden.
     */
    fun message(res: Int? = null, text: CharSequence? = null) =
        setMessage(text = text ?: res?.let { activity.getText(it) } ?: "")

    fun setIcon(res: Int) = apply {
        iconView.setImageResource(res)
        // Once shown, the icon stays visible, since no setter hides it again.
        iconView.visibility = View.VISIBLE
    }

    fun setCancelable(cancelable: Boolean) = apply { dialog.setCancelable(cancelable) }

    fun noAutoDismiss() = apply { autoDismiss = false }

    fun setPositiveButton(res: Int, click: ((ThemeDialog) -> Unit)? = null) = apply {
        setButton(positiveView, res) {
            // The pending selection is not cleared after it runs.
            pendingSelection?.invoke()
            inputCallback?.invoke(this, inputView.text)
            click?.invoke(this)
        }
    }

    fun positiveButton(res: Int, click: ((ThemeDialog) -> Unit)? = null) = setPositiveButton(res, click)

    fun setNegativeButton(res: Int, click: ((ThemeDialog) -> Unit)? = null) = apply {
        // The negative button runs only its own callback; a pending selection and the input are
        // left untouched.
        setButton(negativeView, res) { click?.invoke(this) }
    }

    fun negativeButton(res: Int, click: ((ThemeDialog) -> Unit)? = null) = setNegativeButton(res, click)

    /** Lists [items]; a click calls [selection] at once, or on the positive button if [waitForPositiveButton] and there is one. */
    fun listChoice(
        items: List<CharSequence>,
        waitForPositiveButton: Boolean = true,
        selection: (ThemeDialog, Int, CharSequence) -> Unit
    ) = showList(items, -1, waitForPositiveButton, autoDismiss, selection)

    /** Shows a text field; its text is handed to [callback] when the positive button is clicked. */
    fun textInput(callback: (ThemeDialog, CharSequence) -> Unit) = apply {
        inputCallback = callback
        inputView.visibility = View.VISIBLE
        inputView.imeOptions = EditorInfo.IME_ACTION_DONE
        // An OK button is added only when no positive button is shown, so a button set earlier
        // keeps its label and callback. A positive button set later still delivers the text,
        // because every positive click reads inputCallback.
        if (positiveView.visibility != View.VISIBLE) setPositiveButton(android.R.string.ok)
    }

    internal fun showList(
        items: List<CharSequence>,
        checked: Int,
        waitForPositiveButton: Boolean,
        dismissOnClick: Boolean,
        selection: (ThemeDialog, Int, CharSequence) -> Unit
    ) = apply {
        // A non-negative checked value gives a single-choice list with that row ticked; -1 gives a
        // plain list.
        val choiceMode = if (checked >= 0) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_NONE
        val layout = if (checked >= 0) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_1
        listView.choiceMode = choiceMode
        listView.adapter = ArrayAdapter(context, layout, items)
        if (checked >= 0) listView.setItemChecked(checked, true)
        listView.visibility = View.VISIBLE
        // Replaces any earlier listener, so only the latest showList's selection runs.
        listView.setOnItemClickListener { _, _, position, _ ->
            val select = { selection(this, position, items[position]) }
            // The selection waits only if a positive button is visible at click time; otherwise it
            // runs at once.
            if (waitForPositiveButton && positiveView.visibility == View.VISIBLE) {
                pendingSelection = select
            } else {
                select()
                // dismissOnClick is separate from autoDismiss; setItems passes false, so its list
                // never closes the dialog.
                if (dismissOnClick) dismiss()
            }
        }
    }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    val isShowing get() = dialog.isShowing

    private fun show(view: TextView, text: CharSequence) {
        view.text = text
        // Empty text sets the view to GONE, so it takes no space.
        view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun setButton(button: Button, res: Int, click: () -> Unit) {
        button.text = activity.getText(res)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            click()
            if (autoDismiss) dismiss()
        }
    }
}

/** List content for a [ThemeDialog]. */
object ListDialogs {
    /**
     * Unlike listChoice, this list never dismisses on a click, whatever autoDismiss is.
     */
    fun setItems(
        dialog: ThemeDialog,
        items: List<CharSequence>,
        waitForPositiveButton: Boolean = true,
        selection: (ThemeDialog, Int, CharSequence) -> Unit
    ) = dialog.showList(items, -1, waitForPositiveButton, false, selection)

    /** A single-choice list with [checked] preselected; a click selects and dismisses. */
    fun showSingle(
        dialog: ThemeDialog,
        items: List<CharSequence>,
        checked: Int,
        selection: (ThemeDialog, Int, CharSequence) -> Unit
    ) = dialog.showList(items, checked, false, true, selection)
}

/** A plain choice list for a [ThemeDialog]; a click selects and dismisses. */
object ChoiceDialogs {
    /**
     * Same as showSingle with no preselection, so the list shows without ticks.
     */
    fun show(dialog: ThemeDialog, labelItems: List<CharSequence>, selection: (ThemeDialog, Int, CharSequence) -> Unit) =
        dialog.showList(labelItems, -1, false, true, selection)
}
