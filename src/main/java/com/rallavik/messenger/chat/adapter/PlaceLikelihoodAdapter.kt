/*
 * Lists nearby places from the Places API as rows showing name and address, passes row taps to a
 * callback, and marks at most one row as selected with an icon. selectedPosition holds the chosen
 * index and starts at -1 for none. selectPlace moves the mark by sending a DeselectPayload to the
 * old row and a SelectPayload to the new one. The payload overload of onBindViewHolder turns those
 * payloads into icon visibility changes, and a full bind restores the icon from selectedPosition.
 */
package com.rallavik.messenger.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.rallavik.messenger.R
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

class PlaceLikelihoodAdapter(private val placeLikelihoods: List<PlaceLikelihood>, val callback: (PlaceLikelihood) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectedPosition = -1
    private val itemViewType = 1

    /**
     * Empty marker classes; only their type matters, matched with is in the payload bind.
     */
    class DeselectPayload

    class SelectPayload

    override fun getItemCount() = placeLikelihoods.size

    /**
     * Every row reports the same view type, so onCreateViewHolder always inflates item_place.
     */
    override fun getItemViewType(position: Int) = itemViewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaceViewHolder) {
            holder.bind(placeLikelihoods[position])
            holder.setIconSelected(position == selectedPosition)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The base implementation performs the full bind, so name, address and icon are set from
        // selectedPosition before the payloads are applied on top.
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isNotEmpty() && holder is PlaceViewHolder) {
            for (payload in payloads) {
                when (payload) {
                    is SelectPayload -> {
                        holder.setIconSelected(true)
                    }
                    is DeselectPayload -> {
                        holder.setIconSelected(false)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            itemViewType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_place, parent, false)
                PlaceViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_place, parent, false)
                PlaceViewHolder(view)
            }
        }
    }

    fun selectPlace(placeLikelihood: PlaceLikelihood) {
        // Compares with equals across the whole list without stopping at a match, so if equal
        // entries repeat, each match moves the selection and the last one keeps it.
        for ((index, place) in placeLikelihoods.withIndex()) {
            if (place == placeLikelihood) {
                notifyItemChanged(selectedPosition, DeselectPayload())
                selectedPosition = index
                notifyItemChanged(selectedPosition, SelectPayload())
            }
        }
    }

    inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var nameView = itemView.findViewById<TextView>(R.id.placeName)
        private var addressView = itemView.findViewById<TextView>(R.id.placeAddress)
        private var iconView = itemView.findViewById<ImageView>(R.id.icon)

        fun bind(placeLikelihood: PlaceLikelihood) {
            nameView.text = placeLikelihood.place.name
            addressView.text = placeLikelihood.place.address
            itemView.setOnClickListener {
                callback(placeLikelihood)
            }
        }

        /**
         * Uses safe calls because findViewById yields null when the layout has no view with the
         * icon id.
         */
        fun setIconSelected(checked: Boolean) {
            when (checked) {
                true -> iconView?.makeVisible()
                false -> iconView?.makeGone()
            }
        }
    }
}
