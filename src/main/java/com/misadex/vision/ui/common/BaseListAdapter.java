/*
 * Adapter backed directly by a list from the caller: count, items and ids, which equal positions,
 * are all read from it, and the add methods append to that same list.
 */
package com.misadex.vision.ui.common;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private List<T> mItemList;

    public BaseListAdapter(List<T> itemList) {
        mItemList = itemList;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public T getItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Appends without notifyDataSetChanged, so callers must notify to refresh views; the list must
     * be mutable.
     */
    public void addItem(T item) {
        mItemList.add(item);
    }

    public void addItems(List<T> items) {
        mItemList.addAll(items);
    }

    /**
     * Returns the live list, so changes made through it affect the adapter directly.
     */
    public List<T> getItems() {
        return mItemList;
    }

}
