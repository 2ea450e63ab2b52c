// Stand-in for bignerdranch recyclerview-multiselect 0.2 SwappingHolder (see MultiSelector): a
// ViewHolder registered with its MultiSelector, whose view is activated while selected.
package com.bignerdranch.android.multiselector;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class SwappingHolder extends RecyclerView.ViewHolder {
    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        multiSelector.bindHolder(this);
    }
}
