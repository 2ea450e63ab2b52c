// Stand-in for RecyclerViewMergeAdapter (me.mvdw.recyclerviewmergeadapter, not served by Maven here):
// shows single views and whole adapters one after another in one RecyclerView.
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Where a global position falls: the piece, and the position inside it. */
    public static class PosSubAdapterInfo {
        public final int posInSubAdapter;
        public final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        PosSubAdapterInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int posInSubAdapter) {
            this.adapter = adapter;
            this.posInSubAdapter = posInSubAdapter;
        }
    }

    private static class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final View view;
        ViewAdapter(View view) { this.view = view; }
        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(view) { };
        }
        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }
        @Override public int getItemCount() { return view == null ? 0 : 1; }
    }

    private final List<RecyclerView.Adapter<RecyclerView.ViewHolder>> pieces = new ArrayList<>();
    private final List<Integer> viewTypeOwners = new ArrayList<>();
    private final List<Integer> viewTypeInner = new ArrayList<>();
    private final RecyclerView.AdapterDataObserver forward = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() { notifyDataSetChanged(); }
        @Override public void onItemRangeChanged(int s, int n) { notifyDataSetChanged(); }
        @Override public void onItemRangeInserted(int s, int n) { notifyDataSetChanged(); }
        @Override public void onItemRangeRemoved(int s, int n) { notifyDataSetChanged(); }
        @Override public void onItemRangeMoved(int f, int t, int n) { notifyDataSetChanged(); }
    };

    @SuppressWarnings("unchecked")
    public void addAdapter(RecyclerView.Adapter<?> adapter) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        pieces.add(a);
        a.registerAdapterDataObserver(forward);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        pieces.add(new ViewAdapter(view));
        notifyDataSetChanged();
    }

    public PosSubAdapterInfo getPosSubAdapterInfoForGlobalPosition(int position) {
        int start = 0;
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> piece : pieces) {
            int count = piece.getItemCount();
            if (position < start + count) return new PosSubAdapterInfo(piece, position - start);
            start += count;
        }
        return null;
    }

    @Override public int getItemCount() {
        int n = 0;
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> piece : pieces) n += piece.getItemCount();
        return n;
    }

    @Override public int getItemViewType(int position) {
        PosSubAdapterInfo info = getPosSubAdapterInfoForGlobalPosition(position);
        int owner = pieces.indexOf(info.adapter);
        int inner = info.adapter.getItemViewType(info.posInSubAdapter);
        for (int i = 0; i < viewTypeOwners.size(); i++) {
            if (viewTypeOwners.get(i) == owner && viewTypeInner.get(i) == inner) return i;
        }
        viewTypeOwners.add(owner);
        viewTypeInner.add(inner);
        return viewTypeOwners.size() - 1;
    }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return pieces.get(viewTypeOwners.get(viewType)).onCreateViewHolder(parent, viewTypeInner.get(viewType));
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PosSubAdapterInfo info = getPosSubAdapterInfoForGlobalPosition(position);
        info.adapter.onBindViewHolder(holder, info.posInSubAdapter);
    }
}
