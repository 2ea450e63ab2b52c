// Stand-in for bignerdranch recyclerview-multiselect 0.2 MultiSelector (served, but built on the old
// support RecyclerView, unusable with androidx): keeps the selected adapter positions and marks the
// bound holders' views activated.
package com.bignerdranch.android.multiselector;

import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MultiSelector {
    private final TreeSet<Integer> selections = new TreeSet<>();
    private final List<WeakReference<RecyclerView.ViewHolder>> holders = new ArrayList<>();
    private boolean selectable;

    void bindHolder(RecyclerView.ViewHolder holder) {
        holders.add(new WeakReference<>(holder));
    }

    /** Shows the holder's selection for the position it is now bound to. */
    public void bindHolder(RecyclerView.ViewHolder holder, int position, long id) {
        holder.itemView.setActivated(selectable && selections.contains(position));
    }

    public boolean isSelectable() { return selectable; }

    public void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
        refreshAllHolders();
    }

    public boolean isSelected(int position, long id) { return selections.contains(position); }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) selections.add(position); else selections.remove(position);
        refreshAllHolders();
    }

    public List<Integer> getSelectedPositions() { return new ArrayList<>(selections); }

    public void clearSelections() {
        selections.clear();
        refreshAllHolders();
    }

    /** Toggles the holder's position when selectable; returns whether the tap was taken. */
    public boolean tapSelection(RecyclerView.ViewHolder holder) {
        if (!selectable) return false;
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;
        setSelected(position, holder.getItemId(), !selections.contains(position));
        return true;
    }

    private void refreshAllHolders() {
        for (WeakReference<RecyclerView.ViewHolder> ref : holders) {
            RecyclerView.ViewHolder holder = ref.get();
            if (holder != null) {
                bindHolder(holder, holder.getAdapterPosition(), holder.getItemId());
            }
        }
    }
}
