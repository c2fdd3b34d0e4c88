/*
 * Feeds an array of forecast tiles to a RecyclerView. setItems swaps the whole array and
 * getItemCount reports its size. Each bind copies one tile's title, icon and label into views that
 * are found once per holder. Rows are inflated from the layout resource given to the constructor,
 * which must contain the three tile ids.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/** Forecast tiles of the weather dialog, each inflated from [layoutRes]: title, icon and label. */
class TileAdapter(private val layoutRes: Int) : RecyclerView.Adapter<TileAdapter.TileViewHolder>() {
    class TileItem(val time: Long, val label: CharSequence, val title: CharSequence, val icon: Drawable?)

    class TileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The lookups run once per holder, so rebinding a recycled row only sets values.
         */
        val titleView: TextView = view.findViewById(R.id.tile_title)
        val iconView: ImageView = view.findViewById(R.id.tile_icon)
        val labelView: TextView = view.findViewById(R.id.tile_label)
    }

    private var items: Array<TileItem> = emptyArray()

    /**
     * Keeps the given array reference and redraws every row; an empty array shows no tiles.
     */
    fun setItems(items: Array<TileItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TileViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        // A null icon clears any image left over from the tile this holder showed before.
        holder.iconView.setImageDrawable(item.icon)
        holder.labelView.text = item.label
    }

    override fun getItemCount() = items.size
}
