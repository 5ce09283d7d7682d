/*
 * A list of media items that also carries catalogue metadata: id, names, synopsis, poster URL,
 * adult flag and type. Every List operation forwards to a private ArrayList, so ordering, index
 * bounds and exceptions are those of ArrayList. The public total and offset fields are kept apart
 * from the held items, and equality comes from id alone.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MediaArray<T> implements List<T> {
	
	/**
	 * Values for the type field; the constructors store whatever int is passed without checking it
	 * against this set.
	 */
	public static final int NONE = 0;
	public static final int RANKING = 1;
	public static final int ALL = 2;
	public static final int RECOMMENDED = 3;
	public static final int RECOMMENDED_PERSONAL = 4;
	public static final int CHANNEL_LIST = 5;
	public static final int WATCH_LIST = 6;
	public static final int PURCHASED = 7;
	public static final int LAST_CHANCE = 8;	
	public static final int NEW = 9;
		
	public final String id;
	public final String name;
	public final String synopsis;
	public final boolean adult;
	public final String posterUrl;
	public final int type;
	
	/**
	 * Set directly by callers and never changed by add or remove, so it can differ from size();
	 * both start at 0.
	 */
	public int total = 0;
	public int offset = 0;

	/**
	 * Starts equal to name and can be replaced through setDisplayName, while name itself stays
	 * final.
	 */
	public String displayName;
	
	private List<T> mCollection;
	
	/**
	 * Delegates with a null poster URL, so hasPosterImage() returns false for arrays built this
	 * way.
	 */
	public MediaArray(String id, String name, int type) {
		this(id, name, null, type);
	}
	
	public MediaArray(String id, String name, String posterUrl, int type) {
		this(id, name, null, posterUrl, false, type);
	}
	
	public MediaArray(String id, String name, String synopsis, String posterUrl, boolean adult, int type) {
		this.id = id;
		this.name = name;
		this.displayName = name;
		this.synopsis = synopsis;
		this.posterUrl = posterUrl;
		this.adult = adult;
		this.type = type;
		mCollection = new ArrayList<>();
	}
	
	public void setDisplayName(String name) {
		this.displayName = name;
	}
		
	public boolean hasPosterImage() {
		return posterUrl != null;
	}

	public int getTotal() {
		return total;
	}
		
	@Override
	public boolean add(T item) {
		return mCollection.add(item);
	}

	@Override
	public void add(int position, T item) {
		mCollection.add(position, item);
	}

	@Override
	public boolean addAll(Collection<? extends T> items) {
		return mCollection.addAll(items);
	}

	@Override
	public boolean addAll(int position, Collection<? extends T> items) {
		return mCollection.addAll(position, items);
	}

	@Override
	public void clear() {
		mCollection.clear();
	}

	@Override
	public boolean contains(Object item) {
		return mCollection.contains(item);
	}

	@Override
	public boolean containsAll(Collection<?> items) {
		return mCollection.containsAll(items);
	}

	@Override
	public T get(int position) {
		return mCollection.get(position);
	}

	@Override
	public int indexOf(Object item) {
		return mCollection.indexOf(item);
	}

	@Override
	public boolean isEmpty() {
		return mCollection == null || mCollection.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return mCollection.iterator();
	}

	@Override
	public int lastIndexOf(Object item) {
		return mCollection.lastIndexOf(item);
	}

	@Override
	public ListIterator<T> listIterator() {
		return mCollection.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int position) {
		return mCollection.listIterator(position);
	}

	@Override
	public T remove(int position) {
		return mCollection.remove(position);
	}

	@Override
	public boolean remove(Object item) {
		return mCollection.remove(item);
	}

	@Override
	public boolean removeAll(Collection<?> items) {
		return mCollection.removeAll(items);
	}

	@Override
	public boolean retainAll(Collection<?> items) {
		return mCollection.retainAll(items);
	}

	@Override
	public T set(int position, T item) {
		return mCollection.set(position, item);
	}

	@Override
	public int size() {
		return mCollection != null ? mCollection.size() : 0;
	}
	
	@Override
	public List<T> subList(int start, int end) {
		return mCollection.subList(start, end);
	}

	/**
	 * Swaps the backing list for a view of its own range [start, end), and every later call reads
	 * and writes that view. For example, with 10 items, limitToRange(2, 5) keeps the items at 2, 3
	 * and 4, and size() becomes 3. Bounds outside 0..size() throw IndexOutOfBoundsException and
	 * start > end throws IllegalArgumentException, as ArrayList.subList does.
	 */
	public void limitToRange(int start, int end) {
		mCollection = mCollection.subList(start, end);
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
		// Two arrays are equal when their ids match, whatever items they hold; an array with a
		// null id equals nothing, itself included.
		return (that instanceof MediaArray) 
				? (id == null ? false : id.equals(((MediaArray<?>) that).id))
				: false; 
	}
	
	@Override
	public int hashCode() {
		// Hashes id only, matching equals; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("name", name)
				.add("type", type)
				.add("total", total)
				.add("size", size())
				.toString();
	}
}
