/*
 * Indexes a list of strings, one per item, into sections for fast scrolling. Alphabetical mode
 * matches an item's first character against the default alphabet plus a trailing "#" section;
 * chronological mode matches whole strings against years from the current year down to 2010 one by
 * one, then every tenth year down to 1910. getSectionForPosition maps each item to a section,
 * getUsedSectionIndexes scans all items to find the sections that hold any, and FastSearchGridView
 * uses that list to grey out the rest.
 */
package com.misadex.vision.ui.common;

import android.widget.SectionIndexer;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class FastSearchIndexer implements SectionIndexer {

    private static final String TAG = "FastSearchIndexer";
    private static final String NON_ALPHABETIC_SECTION = "#";
    private static final int CHRONOLOGICAL_SECTIONS_START_YEAR = 1910;
    private static final int CHRONOLOGICAL_SECTIONS_SINGLE_YEAR_DIVISION_START_YEAR = 2010;
    private static final int CHRONOLOGICAL_SECTIONS_OLD_YEARS_INTERVAL = 10;
    public static final int SECTIONING_TYPE_ALPHABETICAL = 0;
    public static final int SECTIONING_TYPE_CHRONOLOGICAL = 1;

    /**
     * Item keys in display order; left null when the constructor is given null.
     */
    private List<String> mItemList;
    private List<String> mSections;
    private int mSectioningType = SECTIONING_TYPE_ALPHABETICAL;

    public FastSearchIndexer(final List<String> itemList) {
        this(itemList, SECTIONING_TYPE_ALPHABETICAL);
    }

    public FastSearchIndexer(final List<String> itemList, final int sectioningType) {
        if (itemList != null) {
            mItemList = itemList;
        }

        mSectioningType = sectioningType;
        mSections = new ArrayList<>();
        if (mSectioningType == SECTIONING_TYPE_CHRONOLOGICAL) {
            // Counts down from the current year, keeping each year from 2010 on and earlier years
            // only when divisible by 10, so the list ends 2011, 2010, 2000, 1990 and so on down to
            // 1910.
            Integer curYear = DateTime.now().getYear();
            while (curYear >= CHRONOLOGICAL_SECTIONS_START_YEAR) {
                if (curYear >= CHRONOLOGICAL_SECTIONS_SINGLE_YEAR_DIVISION_START_YEAR ||
                        (curYear % CHRONOLOGICAL_SECTIONS_OLD_YEARS_INTERVAL == 0)) {
                    mSections.add(curYear.toString());
                }
                --curYear;
            }
        } else {
            // The lookahead splits between every pair of characters without a leading empty piece,
            // so "ABC" gives A, B and C.
            mSections.addAll(Arrays.asList(TextUtils.getDefaultAlphabet().split("(?!^)")));
            mSections.add(NON_ALPHABETIC_SECTION);
        }
    }

    public Object[] getSections() {
        String[] sections;
        // On devices where isNormal is true, years are labelled by their last two digits, so 1990
        // shows as 90; positions still refer to the full years.
        if (mSectioningType == SECTIONING_TYPE_CHRONOLOGICAL && AuthManager.getDevice().isNormal()) {
            sections = new String[mSections.size()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = mSections.get(i).substring(2);
            }
        } else {
            sections = mSections.toArray(new String[mSections.size()]);
        }

        return sections;
    }

    /**
     * Scans for the first item whose key equals the section, comparing only the first character in
     * alphabetical mode, so "#" is found only for items starting with "#"; gives -1 for an
     * out-of-range index or no match.
     */
    public int getPositionForSection(final int index) {
        if (index >= 0 && index < mSections.size()) {
            final String section = mSections.get(index);
            for (int i = 0; i < mItemList.size(); i++) {
                String item = mItemList.get(i);
                if (!Strings.isNullOrEmpty(item)) {
                    if (mSectioningType == SECTIONING_TYPE_ALPHABETICAL) {
                        item = item.substring(0, 1);
                    }
                    if (section.equals(item)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public int getSectionForPosition(final int position) {
        // Fallback when nothing matches: the newest year in chronological mode, the "#" section in
        // alphabetical mode.
        int index = mSectioningType == SECTIONING_TYPE_CHRONOLOGICAL ? 0 : mSections.indexOf(NON_ALPHABETIC_SECTION);

        if (position < mItemList.size()) {
            String item = mItemList.get(position);
            // A null or empty item takes the section of the nearest earlier non-null item;
            // positions past the end of the list get the fallback.
            if (Strings.isNullOrEmpty(item)) {
                for (int i = position - 1; i >= 0; i--) {
                    if (mItemList.get(i) != null) {
                        item = mItemList.get(i);
                        break;
                    }
                }
            }

            if (!Strings.isNullOrEmpty(item)) {
                if (mSectioningType == SECTIONING_TYPE_ALPHABETICAL) {
                    item = item.substring(0, 1);
                }
                if (mSections.contains(item)) {
                    index = mSections.indexOf(item);
                }
            }
        }

        return index;
    }

    public int[] getUsedSectionIndexes() {
        int[] result = new int[mSections.size()];
        int[] sectionCount = new int[mSections.size()];

        for (int i = 0; i < mItemList.size(); i++) {
            int section = getSectionForPosition(i);
            // Counts items per section; each item costs one lookup over the section list.
            sectionCount[section]++;
        }

        // Packs the indexes of non-empty sections in ascending order: items in sections 0, 0 and 3
        // give [0, 3].
        int k = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (sectionCount[i] > 0) {
                result[k++] = i;
            }
        }

        return Arrays.copyOfRange(result, 0, k);
    }

    public int getActualSectionIndex(int section) {
        // Position of a section within the used list, or -1 if it holds no items: with used
        // sections [0, 3], section 3 gives 1.
        return Ints.indexOf(getUsedSectionIndexes(), section);
    }
}
