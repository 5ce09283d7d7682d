/*
 * A list of items in one sports category, identified by id, name and an int type from the
 * constants below. Every List call goes straight to a private ArrayList, so index bounds,
 * ordering, null elements and exceptions follow ArrayList. Equality and hashing depend only on id,
 * so two categories with the same id are equal even when their items differ.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MySportsCategory<T> implements List<T> {
    
    /**
     * Values for type; the constructor accepts any int without checking it against these.
     */
    public static final int NONE = 0;
    public static final int CLUBS = 1;
    public static final int MY_SPORTS_EDITORIALS = 2;
    public static final int GENERIC_EDITORIALS = 3;
    public static final int PROMO_BANNERS = 4;
    public static final int NAVIGATION_ITEMS = 5;
    
    public final String id;
    public final String name;
    public final int type;
    
    private List<T> mCollection;
    
    /**
     * The backing list starts empty and is the only mutable state; id, name and type are fixed
     * after construction.
     */
    public MySportsCategory(String id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
        mCollection = new ArrayList<>();
    }
            
    @Override
    public boolean add(T object) {
        return mCollection.add(object);
    }

    @Override
    public void add(int location, T object) {
        // location must lie in 0..size(); items at and after it shift one place right.
        mCollection.add(location, object);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        return mCollection.addAll(collection);
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        return mCollection.addAll(location, collection);
    }

    @Override
    public void clear() {
        mCollection.clear();
    }

    @Override
    public boolean contains(Object object) {
        return mCollection.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mCollection.containsAll(collection);
    }

    @Override
    public T get(int location) {
        return mCollection.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return mCollection.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return mCollection == null || mCollection.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // The ArrayList iterator is fail-fast: changing the category other than through the
        // iterator while iterating throws ConcurrentModificationException.
        return mCollection.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return mCollection.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return mCollection.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return mCollection.listIterator(location);
    }

    @Override
    public T remove(int location) {
        return mCollection.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        return mCollection.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mCollection.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return mCollection.retainAll(collection);
    }

    @Override
    public T set(int location, T object) {
        return mCollection.set(location, object);
    }

    @Override
    public int size() {
        return mCollection != null ? mCollection.size() : 0;
    }

    @Override
    public List<T> subList(int start, int end) {
        // Returns a view, so edits through the result change this category's items.
        return mCollection.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return mCollection.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mCollection.toArray(array);
    }
    
    @Override
    public boolean equals(Object that) {
        // A null id makes the category unequal to every object, itself included.
        return (that instanceof MySportsCategory)
                ? (id == null ? false : id.equals(((MySportsCategory<?>) that).id))
                : false; 
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals: hashes id only, and a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }
    
    @Override
    public String toString() {
        // Prints size() rather than the items, so the output does not grow with the item count.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("size", size())
                .toString();
    }
}
