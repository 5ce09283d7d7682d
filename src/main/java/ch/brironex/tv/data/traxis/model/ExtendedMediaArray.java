/*
 * Extends MediaArray with a second, separate list of Media kept beside the array's own elements.
 * Media can be added singly, in bulk, or merged from another ExtendedMediaArray, which copies both
 * the elements and the media list.
 */
package ch.brironex.tv.data.traxis.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExtendedMediaArray<T> extends MediaArray<T> {

    private List<Media> mMediaList = new ArrayList<>();

    public ExtendedMediaArray(String id, String name, String synopsis, String posterUrl, boolean isAdult, int type) {
        super(id, name, synopsis, posterUrl, isAdult, type);
    }

    /**
     * Chains to the four-argument constructor with a null poster, which then passes a null
     * synopsis and isAdult false.
     */
    public ExtendedMediaArray(String id, String name, int type) {
        this(id, name, null, type);
    }

    public ExtendedMediaArray(String id, String name, String posterUrl, int type) {
        this(id, name, null, posterUrl, false, type);
    }

    /**
     * Copies the header fields, but the source's elements go only into the media list, not into
     * this array's own elements.
     */
    public static <T> ExtendedMediaArray<T> fromMediaArrayOfMedia(MediaArray<Media> mediaArray) {
         ExtendedMediaArray<T> extendedArray = new ExtendedMediaArray<T>(mediaArray.id, mediaArray.name, mediaArray.synopsis, mediaArray.posterUrl, mediaArray.adult, mediaArray.type);
         extendedArray.addAllMedia(mediaArray);
         return extendedArray;
    }

    public void addMedia(Media media) {
        mMediaList.add(media);
    }

    public void addAllMedia(Collection<Media> medias) {
        mMediaList.addAll(medias);
    }

    /**
     * Merges both collections: addAll copies the array elements and addAllMedia copies the other
     * side's media list.
     */
    public void addAllFromExtenededMediaArray(ExtendedMediaArray<T> array) {
        this.addAll(array);
        this.addAllMedia(array.getMediaList());
    }

    /**
     * Returns the live list, so changes made by callers affect this object.
     */
    public List<Media> getMediaList() {
        return mMediaList;
    }

    public int getMediaListSize() {
        return mMediaList.size();
    }

    public boolean isMediaListEmpty() {
        return mMediaList.isEmpty();
    }

}
