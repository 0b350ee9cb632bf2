/*
 * Wraps RecyclerView's SortedList as an adapter: the comparator orders items and decides which are
 * the same item, and equals decides whether an item's contents changed.
 */
package com.github.wrdlbrnft.sortedlistadapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the sorted-list adapter library (not served here): a RecyclerView adapter over
 * RecyclerView's SortedList, with only the members this app calls.
 */
public abstract class SortedListAdapter<T> extends RecyclerView.Adapter<SortedListAdapter.ViewHolder<T>> {
    private final SortedList<T> items;

    protected SortedListAdapter(Class<T> itemClass, Comparator<T> comparator) {
        items = new SortedList<>(itemClass, new SortedListAdapterCallback<T>(this) {
            @Override
            public int compare(T a, T b) {
                return comparator.compare(a, b);
            }

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(T a, T b) {
                return comparator.compare(a, b) == 0;
            }
        });
    }

    /**
     * Replaces the items with the given ones, kept sorted by the comparator.
     */
    public void replaceAll(List<T> newItems) {
        items.replaceAll(newItems);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder<T> holder, int position) {
        holder.performBind(items.get(position));
    }

    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        protected abstract void performBind(T item);
    }
}
