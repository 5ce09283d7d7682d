/*
 * An immutable entry for a navigation list: a view type, a display name and a data string.
 */
package ch.brironex.tv.data.traxis.model;

public class MySportsNavigationItem {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_BUTTON = 1;
    /**
     * Equals TYPE_BUTTON + 1 = 2, the count of view types, and must follow any type added after
     * TYPE_BUTTON.
     */
    public static final int TYPE_COUNT = TYPE_BUTTON + 1;
    
    private int mViewType;
    private String mName;
    private String mData;
    
    public MySportsNavigationItem(int viewType, String name, String data) {
        mViewType = viewType;
        mName = name;
        mData = data;
    }

    public int getViewType() {
        return mViewType;
    }

    public String getName() {
        return mName;
    }

    public String getData() {
        return mData;
    }    
}
