package com.rallavik.documents.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Subclasses choose a layout per item through resolveViewType and build holders through
 * createHolder. onBindViewHolder casts every holder to ItemListener, so holders that skip it throw
 * ClassCastException.
 */
abstract class BaseListAdapter<T>(private var listDocuments: ArrayList<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemListener<T> {
        fun onItemSelected(item: T)
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up on the next notify. The whole
     * list is rebound, with no item animations.
     */
    fun setItems(listDocumentsAux: ArrayList<T>) {
        listDocuments = listDocumentsAux
        notifyDataSetChanged()
    }

    // Keeps a copy so later changes to the given list don't affect the adapter
    fun replaceItems(listDocumentsAux: ArrayList<T>) {
        val newItems = ArrayList<T>()
        newItems.clear()
        newItems.addAll(listDocumentsAux)
        listDocuments = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount() = listDocuments.size

    override fun getItemViewType(position: Int): Int {
        // The returned value is later inflated as a layout, so it must be a layout resource id.
        return resolveViewType(position, listDocuments[position])
    }

    // Holders created by subclasses are expected to implement ItemListener
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemListener<T>).onItemSelected(listDocuments[position])
    }

    // The view type is used directly as the layout resource to inflate
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(viewType, parent, false)
        return createHolder(view, viewType)
    }

    /**
     * Must return a layout resource id; onCreateViewHolder inflates it directly.
     */
    abstract fun resolveViewType(position: Int, item: T): Int

    /**
     * viewType is the layout id that was just inflated into view.
     */
    abstract fun createHolder(view: View, viewType: Int): RecyclerView.ViewHolder
}
