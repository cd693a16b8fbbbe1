/*
 * Renders a flat list of Row values: headers become plain TextViews, and items inflate item_lane
 * with lane, name, club and two attendance buttons. getItemViewType and onBindViewHolder both
 * switch on the Row subtype, so each cast in onBindViewHolder matches the holder created for that
 * view type. Tapping P or A writes the new status into the LaneItem itself and rebinds that
 * position so the colours update. It then hands the item and status to onSave for the caller to
 * persist. ItemVH is an inner class so its listeners can call notifyItemChanged on the adapter.
 */
package com.example.aquanext_swimtimer

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HeatAdapter(
    private val list: List<Row>,
    private val onSave: (LaneItem, String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    override fun getItemViewType(position: Int): Int {
        return when (list[position]) {
            is Row.Header -> TYPE_HEADER
            is Row.Item -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        return if (viewType == TYPE_HEADER) {
            val tv = TextView(parent.context)
            // These padding values are raw pixels, not dp.
            tv.setPadding(24, 16, 24, 16)
            tv.textSize = 15f
            HeaderVH(tv)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lane, parent, false)
            ItemVH(view)
        }
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (val row = list[position]) {

            is Row.Header -> {
                (holder as HeaderVH).tv.text = row.text
            }

            is Row.Item -> {
                (holder as ItemVH).bind(row.lane)
            }
        }
    }

    class HeaderVH(val tv: TextView) :
        RecyclerView.ViewHolder(tv)

    inner class ItemVH(view: View) :
        RecyclerView.ViewHolder(view) {

        private val lane: TextView = view.findViewById(R.id.txtLane)
        private val name: TextView = view.findViewById(R.id.txtName)
        private val club: TextView = view.findViewById(R.id.txtClub)
        private val btnP: Button = view.findViewById(R.id.btnP)
        private val btnA: Button = view.findViewById(R.id.btnA)
        private val root: View = view.findViewById(R.id.root)

        /**
         * Holders are recycled, so every bind resets the background, enabled state and button
         * alpha before applying the status.
         */
        fun bind(item: LaneItem) {

            lane.text = item.laneNo.toString()
            name.text = item.name
            club.text = item.club

            // Default
            root.setBackgroundColor(Color.WHITE)
            // Any status other than the two matched below, such as the empty string, keeps these
            // defaults: a white row and both buttons fully opaque.
            btnP.isEnabled = true
            btnA.isEnabled = true
            btnP.alpha = 1f
            btnA.alpha = 1f

            // Highlight by attendance status
            when (item.status) {

                "PRESENT" -> {
                    root.setBackgroundColor(0xFFE6F9F0.toInt())
                    btnP.alpha = 1f
                    // Both buttons stay enabled, so a marked lane can still be switched. Only the
                    // alpha shows which status is current.
                    btnA.alpha = 0.5f
                }

                "ABSENT" -> {
                    root.setBackgroundColor(0xFFFDE8E8.toInt())
                    btnA.alpha = 1f
                    btnP.alpha = 0.5f
                }
            }

            // PRESENT
            btnP.setOnClickListener {

                // The position is read at click time rather than captured at bind time, because
                // the holder may have moved since. It is NO_POSITION while a layout is pending or
                // after removal.
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

                // The list holds this same object, so the rebind on the next line reads the new
                // status. The row changes before onSave runs, whatever the save outcome.
                item.status = "PRESENT"

                notifyItemChanged(pos)
                onSave(item, "PRESENT")
            }

            // ABSENT
            btnA.setOnClickListener {

                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

                item.status = "ABSENT"

                notifyItemChanged(pos)
                onSave(item, "ABSENT")
            }
        }
    }
}
