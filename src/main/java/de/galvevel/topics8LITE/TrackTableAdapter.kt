/*
 * Shows one row per track name from a TrackData, with that track's count beside it, in a
 * RecyclerView. Each row gets a background that turns accent-coloured when the row is selected, so
 * binding only has to set isSelected from selectedPosition. For a few package names, binding also
 * colours the name text green when selected and blue otherwise.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class TrackTableAdapter(context: Context, private val trackData: TrackData) : RecyclerView.Adapter<TrackTableAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Only read while binding, so after changing it the old and new rows must be rebound for the
     * highlight to move.
     */
    var selectedPosition: Int? = null
    var unselectedPosition: Int? = null

    override fun getItemCount(): Int {

        // The row count follows trackNames, so trackCount needs at least as many entries or
        // binding throws an index error.
        return trackData.trackNames.count()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = inflater.inflate(R.layout.custom_cell , parent, false)

        // Throws if MainActivity.contextOfApplication is still null when the first rows are
        // created.
        val colorHighlighted = ContextCompat.getColor(MainActivity.contextOfApplication!!, R.color.colorAccent)
        val colorDrawableHighlighted = ColorDrawable(colorHighlighted)
        val stateListDrawable = StateListDrawable()


        // Order matters: the first matching state wins, so a wildcard added first would match
        // every row and hide the selected colour.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), colorDrawableHighlighted)
        stateListDrawable.addState(StateSet.WILD_CARD, null)

        view.background = stateListDrawable

        return MyViewHolder(view)
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        holder.tvTrackName.text = trackData.trackNames[position]

        // A count of 0 leaves the cell empty instead of showing "0".
        if (trackData.trackCount[position].toString() != "0") {
            holder.tvTrackCount.text = trackData.trackCount[position].toString()
        } else {
                holder.tvTrackCount.text = ""
            }

        // A null selectedPosition leaves every row unselected.
        holder.itemView.isSelected = selectedPosition != null && position == selectedPosition

        // Selected record text color ------------------------------
        /* - topics5, topics5LITE, topics9, topics9LITE -*/

        when (MainActivity.contextOfApplication?.packageName ) {

            "de.galvevel.topics5",
            "de.galvevel.topics5LITE",
            "de.skyelinemedie.topics9",
            "de.skyelinemedie.topics9LITE"
                                ->
                {
                    // Color selected record in trackView
                    // -----------------------------------
                    if (holder.itemView.isSelected){
                        // Both branches set a colour because recycled holders keep the colour of
                        // their last bind.
                        holder.tvTrackName.setTextColor(Color.GREEN)
                    } else {
                        holder.tvTrackName.setTextColor(Color.BLUE)
                    }
                }
            else -> {
            }
        }

    }

    inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        /**
         * Looked up once per holder and reused on every rebind.
         */
        var tvTrackName: TextView = itemView.findViewById<TextView>(R.id.tv_cell_track_name)
        var tvTrackCount: TextView = itemView.findViewById<TextView>(R.id.tv_cell_track_count)


        override fun onClick(v: View?) {
        }
    }
}
