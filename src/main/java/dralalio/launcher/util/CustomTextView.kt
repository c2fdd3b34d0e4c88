package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.core.LauncherApplication

class CustomTextView: AppCompatTextView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)
    /**
     * Every constructor ends here, so the launcher font is applied however the view is created,
     * in the style (bold) that the layout asks for.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setTypeface(LauncherApplication.getLauncherComponent(context).fontManager.typeface, typeface?.style ?: 0)
    }
}
