/*
 * A list adapter that inserts a separator row before the first item of each section, using a
 * SectionIndexer given through setIndexer over the raw item list. refreshSectionCache finds the
 * sections in use in ascending order, the number of separators before each one, and the adapter
 * position of each separator. The position, section and view-type methods use these caches to
 * convert between adapter positions and raw list indexes. Subclasses supply the item views;
 * separators are Buttons labelled from the indexer's sections. Any change to the list or the
 * indexer needs refreshSectionCache, which removeAll, clear and setIndexer call.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SectionedAdapter<T> extends BaseAdapter implements SectionIndexer {

    protected static final int VIEW_TYPE_ITEM = 0;
    protected static final int VIEW_TYPE_SEPARATOR = 1;

    private final int mSeparatorResource;
    private final Context mContext;
    private final List<T> mObjects;
    private final LayoutInflater mInflater;

    /**
     * Section numbers that have at least one item, in ascending order; an index into this array
     * equals that section's offset.
     */
    private int[] mUsedSectionNumbers;
    /**
     * A TreeMap from section to the raw index of its first item, and after the refresh to its
     * separator's adapter position. Its sorted order fixes the offsets.
     */
    private Map<Integer, Integer> mSectionToPosition;
    /**
     * Section to the number of separators that come before its own separator.
     */
    private Map<Integer, Integer> mSectionToOffset;
    private SectionIndexer mIndexer;


    public SectionedAdapter(final Context context, final int separatorLayout, final List<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects;
        mSectionToPosition = new TreeMap<>();
        mSectionToOffset = new HashMap<>();
        mUsedSectionNumbers = new int[0];
        mSeparatorResource = separatorLayout;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a separator when it is the starting position of its own section.
        if ((mIndexer != null) && (position == getPositionForSection(getSectionForPosition(position)))) {
            return VIEW_TYPE_SEPARATOR;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ITEM:
                return getItemView(position, convertView, parent);
            case VIEW_TYPE_SEPARATOR:
                return getSeparatorView(position, convertView, parent);
            default:
                throw new IllegalStateException("VIEW TYPE NOT SUPPORTED: " + getItemViewType(position));
        }
    }

    public abstract View getItemView(final int position, final View convertView, final ViewGroup parent);

    public View getSeparatorView(final int position, final View convertView, final ViewGroup parent) {
        View res = convertView;
        if (res == null) {
            res = mInflater.inflate(mSeparatorResource, parent, false);
        }
        ((Button) res).setText(getSections()[getSectionForPosition(position)].toString());
        return res;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        // Items plus one separator row per used section.
        return mObjects.size() + mUsedSectionNumbers.length;
    }

    public int getItemCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            int section = getSectionForPosition(position);
            if (mSectionToOffset.containsKey(section)) {
                // Converts an adapter position to a raw index. For example, with section A holding
                // raw items 0-1 and section B holding 2-4, the rows are sepA 0, items 1-2, sepB 3,
                // items 4-6; position 4 in B (offset 1) gives 4 - 1 - 1 = 2.
                int pos = position - mSectionToOffset.get(section) - 1;
                if (pos >= 0) {
                    return mObjects.get(pos);
                }
            }
            // Without an indexer there are no separators, so the position is the raw index.
            return mObjects.get(position);
        } else {
            return null;
        }
    }

    public List<T> getItems() {
        return mObjects;
    }

    @SuppressWarnings("unused")
    public void removeAll(Collection<? extends T> collection) {
        mObjects.removeAll(collection);
        refreshSectionCache();
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void clear() {
        mObjects.clear();
        refreshSectionCache();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, separators included.
        return position;
    }

    @SuppressWarnings("unused")
    public int getPosition(T item) {
        int position = mObjects.indexOf(item);
        int section = getSectionForPosition(position);
        // item may not be in the list
        if (position >= 0 && mSectionToOffset.containsKey(section)) {
            // Converts a raw index to an adapter position by adding the separators before it plus
            // its own; an item not found stays -1.
            position += (mSectionToOffset.get(section) + 1); // + 1 for separator
        }
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Separator rows are disabled, so they cannot be clicked or selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) != VIEW_TYPE_ITEM) {
            return false;
        }
        return true;
    }

    @Override
    public int getPositionForSection(int section) {
        if (mIndexer != null) {
            if (!mSectionToOffset.containsKey(section)) {
                // For a section with no items, counts the used sections below it to find the next
                // used one. For example, with used sections [0, 2, 5], section 3 maps to section
                // 5; with none above it, getCount is returned.
                int index = 0;
                int lookupSectionIndex = 0;
                for (int usedSectionNumber : mUsedSectionNumbers) {
                    if (section > usedSectionNumber) {
                        lookupSectionIndex++;
                    }
                }
                if (lookupSectionIndex == mUsedSectionNumbers.length) {
                    return getCount();
                } else {
                    index = mIndexer.getPositionForSection(mUsedSectionNumbers[lookupSectionIndex]);
                    return index + mSectionToOffset.get(mUsedSectionNumbers[lookupSectionIndex]);
                }
            } else {
                // The indexer gives the raw index of the section's first item, and adding the
                // offset gives its separator row, e.g. B: 2 + 1 = 3.
                int index = mIndexer.getPositionForSection(section);
                return index + mSectionToOffset.get(section);
            }
        } else {
            return -1;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        if ((mIndexer != null) && (mUsedSectionNumbers.length > 0)) {
            int targetSectionIndex = 0;
            for (int usedSectionNumber : mUsedSectionNumbers) {
                // Finds the last section whose separator is at or before the position. In the
                // example above, position 4 passes sepA (0) and sepB (3), so it is in B.
                if (position >= mSectionToPosition.get(usedSectionNumber)) {
                    targetSectionIndex++;
                } else {
                    break;
                }
            }
            if (targetSectionIndex > 0) {
                return mUsedSectionNumbers[targetSectionIndex - 1]; // go back to last used section
            } else {
                // A position before the first separator is treated as belonging to the first used
                // section.
                return mUsedSectionNumbers[0]; // return first section if below first section index
            }
        } else {
            return -1;
        }
    }

    @Override
    public Object[] getSections() {
        if (mIndexer != null) {
            return mIndexer.getSections();
        } else {
            return new Object[]{};
        }
    }

    public SectionIndexer getIndexer() {
        return mIndexer;
    }

    public void setIndexer(SectionIndexer indexer) {
        mIndexer = indexer;

        refreshSectionCache();
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public boolean hasIndexer() {
        return mIndexer != null;
    }

    public int[] getUsedSectionNumbers() {
        return mUsedSectionNumbers;
    }

    protected void refreshSectionCache() {
        mSectionToOffset.clear();
        mSectionToPosition.clear();
        if (mIndexer == null) {
            mUsedSectionNumbers = new int[0];
        } else {
            // Iterates backwards, so the last put for each section holds its smallest raw index.
            for (int i = mObjects.size() - 1; i >= 0; --i) {
                mSectionToPosition.put(mIndexer.getSectionForPosition(i), i);
            }
            mUsedSectionNumbers = new int[mSectionToPosition.keySet().size()];
            int increment = 0;
            // TreeMap keys iterate in ascending order, so the offsets run 0, 1, 2 in section
            // order.
            for (final Integer currentSection : mSectionToPosition.keySet()) {
                mSectionToOffset.put(currentSection, increment);
                mUsedSectionNumbers[increment] = currentSection;
                increment++;
            }
            // recalculate the section positions, as we have new offsets
            for (final Integer currentSection : mSectionToPosition.keySet()) {
                // Adds each section's offset to its first raw index to get its separator's adapter
                // position, e.g. B: 2 + 1 = 3.
                mSectionToPosition.put(currentSection, mSectionToPosition.get(currentSection) + mSectionToOffset.get(currentSection));
            }
        }
    }
}
