package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

object ContextHelper {
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
