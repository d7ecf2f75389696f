// Stand-in for the JGL library's com.objectspace.jgl.OrderedMap, which no registry serves.
// Own code, written from this project's callers: only the members they call.
package com.objectspace.jgl;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A map sorted by a {@link BinaryPredicate} on its keys. Two keys are equivalent when neither is
 * less than the other. With duplicates allowed, equivalent keys are kept in insertion order.
 */
public class OrderedMap implements Cloneable {

  private static final BinaryPredicate NATURAL_ORDER = new BinaryPredicate() {
    @SuppressWarnings("unchecked")
    public boolean execute(Object first, Object second) {
      return ((Comparable<Object>) first).compareTo(second) < 0;
    }
  };

  private final BinaryPredicate predicate;
  private final boolean allowDuplicates;
  private ArrayList<Pair> entries = new ArrayList<>();

  public OrderedMap() {
    this(NATURAL_ORDER, false);
  }

  public OrderedMap(BinaryPredicate predicate) {
    this(predicate, false);
  }

  public OrderedMap(BinaryPredicate predicate, boolean allowDuplicates) {
    this.predicate = predicate;
    this.allowDuplicates = allowDuplicates;
  }

  Pair entry(int index) {
    return entries.get(index);
  }

  private int lowerIndex(Object key) {
    int low = 0, high = entries.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (predicate.execute(entries.get(mid).first, key)) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return low;
  }

  private int upperIndex(Object key) {
    int low = 0, high = entries.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (predicate.execute(key, entries.get(mid).first)) {
        high = mid;
      } else {
        low = mid + 1;
      }
    }
    return low;
  }

  private int findIndex(Object key) {
    int i = lowerIndex(key);
    return (i < entries.size() && !predicate.execute(key, entries.get(i).first)) ? i : -1;
  }

  /**
   * Adds a key/value pair. With duplicates allowed it is inserted after all equivalent keys;
   * otherwise an existing entry is kept. Returns null if added, else the value already there.
   */
  public Object add(Object key, Object value) {
    int i = findIndex(key);
    if (i >= 0 && !allowDuplicates) {
      return entries.get(i).second;
    }
    entries.add(upperIndex(key), new Pair(key, value));
    return null;
  }

  /**
   * Sets the value of the first entry with an equivalent key, or adds one. Returns the old value.
   */
  public Object put(Object key, Object value) {
    int i = findIndex(key);
    if (i >= 0) {
      Pair p = entries.get(i);
      Object old = p.second;
      p.second = value;
      return old;
    }
    entries.add(upperIndex(key), new Pair(key, value));
    return null;
  }

  public Object get(Object key) {
    int i = findIndex(key);
    return (i >= 0) ? entries.get(i).second : null;
  }

  /**
   * Returns an iterator at the first entry with an equivalent key, or the end iterator.
   */
  public OrderedMapIterator find(Object key) {
    int i = findIndex(key);
    return new OrderedMapIterator(this, (i >= 0) ? i : entries.size());
  }

  /** The first entry whose key is not less than the given key. */
  public OrderedMapIterator lowerBound(Object key) {
    return new OrderedMapIterator(this, lowerIndex(key));
  }

  /** The first entry whose key is greater than the given key. */
  public OrderedMapIterator upperBound(Object key) {
    return new OrderedMapIterator(this, upperIndex(key));
  }

  public Range equalRange(Object key) {
    return new Range(lowerBound(key), upperBound(key));
  }

  public int count(Object key) {
    return upperIndex(key) - lowerIndex(key);
  }

  public void remove(OrderedMapIterator position) {
    if (!position.atEnd()) {
      entries.remove(position.index());
    }
  }

  /**
   * Removes all entries with an equivalent key and returns how many were removed.
   */
  public int remove(Object key) {
    int low = lowerIndex(key), high = upperIndex(key);
    entries.subList(low, high).clear();
    return high - low;
  }

  public OrderedMapIterator begin() {
    return new OrderedMapIterator(this, 0);
  }

  /** Enumerates the values in key order. */
  public Enumeration elements() {
    return begin();
  }

  public int size() {
    return entries.size();
  }

  public void clear() {
    entries.clear();
  }

  /** A shallow copy: the keys and values are shared. */
  public Object clone() {
    OrderedMap copy = new OrderedMap(predicate, allowDuplicates);
    for (Pair p : entries) {
      copy.entries.add(new Pair(p.first, p.second));
    }
    return copy;
  }
}
