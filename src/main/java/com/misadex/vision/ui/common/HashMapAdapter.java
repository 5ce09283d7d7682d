/*
 * Shows the values of a LinkedHashMap as text rows in an AdapterView, in key order. The map passed
 * in is kept and edited in place, while mKeys is a list copied from its keys at construction that
 * gives each key a position; add, remove and clear update both and then notify observers. Changes
 * made to the map from outside this adapter do not reach mKeys, so positions then fall out of step
 * with the map.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HashMapAdapter<K, V> extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;

    private final int mResource;
    private final int mFieldId;

    private final LinkedHashMap<K, V> mData;
    private final List<K> mKeys;

    public HashMapAdapter(Context context, int textViewResourceId) {
        // Here the single ID is the row layout and no field ID is used, so that layout's root must
        // be a TextView.
        this(context, textViewResourceId, 0, new LinkedHashMap<K, V>());
    }

    public HashMapAdapter(Context context, int resource, int textViewResourceId) {
        this(context, resource, textViewResourceId, new LinkedHashMap<K, V>());
    }

    public HashMapAdapter(Context context, int textViewResourceId, LinkedHashMap<K, V> objects) {
        this(context, textViewResourceId, 0, objects);
    }

    public HashMapAdapter(Context context, int resource, int textViewResourceId,
            LinkedHashMap<K, V> data) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mFieldId = textViewResourceId;
        mData = data;
        mKeys = new ArrayList<>(mData.keySet());
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Map.Entry<K, V> getItem(int position) {
        K key = mKeys.get(position);
        // Returns a new immutable entry, so setValue on it cannot change the map.
        return Maps.immutableEntry(key, mData.get(key));
    }

    public int getItemPosition(Map.Entry<K, V> item) {
        return mKeys.indexOf(item.getKey());
    }

    public int getItemPosition(K key) {
        return mKeys.indexOf(key);
    }

    public K getItemKey(int position) {
        return mKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and shift when a row is removed, which is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // Field ID 0 means the inflated root is the TextView; a root or field of another type
            // is reported as IllegalStateException.
            if (mFieldId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(mFieldId);
            }
        } catch (ClassCastException e) {
            Log.e("HashMapAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "HashMapAdapter requires the resource ID to be a TextView", e);
        }

        V item = getItem(position).getValue();
        // CharSequence values are set as they are so any styling survives; other values show their
        // toString text.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    public void add(Map.Entry<K, V> item) {
        add(item.getKey(), item.getValue());
    }

    public void add(K key, V value) {
        // An existing key keeps its position and only its value changes: with keys [a, b], add(b,
        // x) leaves the order [a, b]; a new key is appended at the end.
        if (getItemPosition(key) == -1) {
            mKeys.add(key);
        }
        mData.put(key, value);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        remove(getItem(position));
    }

    public void remove(Map.Entry<K, V> item) {
        remove(item.getKey());
    }

    public void remove(K key) {
        // Key list and map are changed together so positions and count stay in agreement.
        mKeys.remove(key);
        mData.remove(key);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        mKeys.clear();
        notifyDataSetChanged();
    }

    public Collection<K> getItemKeys() {
        // Returns the adapter's own key list, not a copy, so editing it changes positions without
        // touching the map or notifying observers.
        return mKeys;
    }

    public boolean contains(K key) {
        return mData.containsKey(key);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
