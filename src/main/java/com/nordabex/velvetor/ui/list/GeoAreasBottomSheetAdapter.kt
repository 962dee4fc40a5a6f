/*
 * Shows a list of geo areas with one extra leading row, so adapter positions are offset by one
 * from the backing list: position 0 is the empty row and position n shows geoAreas[n - 1].
 * setItems replaces the whole list and redraws every row. The selected area is fixed when the
 * adapter is built, so showing a different selection needs a new adapter.
 */
package com.nordabex.velvetor.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTGeoarea

private const val GEO_AREA_ITEM_TYPE = 0

private const val EMPTY_ITEM_TYPE = 1

/**
 * Single-choice list of geo areas. The first row is the empty choice (no area, i.e. the most
 * interesting ads); the row matching [selectedArea] is checked. A tap reports the row's area,
 * null for the empty row.
 */
class GeoAreasBottomSheetAdapter(
    private val selectedArea: XTGeoarea?,
    private val onAreaClick: (XTGeoarea?) -> Unit
) : RecyclerView.Adapter<GeoAreasBottomSheetAdapter.GeoAreaViewHolder>() {

    /**
     * Holds only the real areas and never the empty row, which is added by position arithmetic
     * instead.
     */
    private val geoAreas = mutableListOf<XTGeoarea>()

    fun setItems(items: List<XTGeoarea>) {
        geoAreas.clear()
        geoAreas.addAll(items)
        // The whole content is replaced, so every row is redrawn rather than a computed set of
        // changes.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int =
        if (position == 0) EMPTY_ITEM_TYPE else GEO_AREA_ITEM_TYPE

    /**
     * The extra row is the empty choice, so an empty list still yields one row.
     */
    override fun getItemCount(): Int = geoAreas.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GeoAreaViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false)
        return GeoAreaViewHolder(view)
    }

    override fun onBindViewHolder(holder: GeoAreaViewHolder, position: Int) {
        if (getItemViewType(position) == EMPTY_ITEM_TYPE) {
            holder.bind(holder.itemView.context.getString(R.string.most_interesting_ads), selectedArea == null, null)
        } else {
            val area = geoAreas[position - 1]
            // Rows are matched by id rather than by instance, so a selected area from another list
            // still checks its row, and a null selection checks none of these rows.
            holder.bind(area.desc, selectedArea != null && selectedArea.id == area.id, area)
        }
    }

    inner class GeoAreaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: CheckedTextView = view.findViewById(android.R.id.text1)

        fun bind(label: String?, checked: Boolean, area: XTGeoarea?) {
            text.text = label
            text.isChecked = checked
            // The listener is set again on every bind because holders are recycled, and each
            // closure captures the area bound to that row.
            itemView.setOnClickListener { onAreaClick(area) }
        }
    }
}
