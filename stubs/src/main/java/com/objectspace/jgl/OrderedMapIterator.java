// Stand-in for the JGL library's com.objectspace.jgl.OrderedMapIterator, which no registry serves.
// Own code, written from this project's callers: only the members they call.
package com.objectspace.jgl;

import java.util.Enumeration;

/**
 * A position in an {@link OrderedMap}. The position after the last element is the end; a removal
 * from the map invalidates the iterators on it.
 */
public class OrderedMapIterator implements Enumeration {

  private final OrderedMap map;
  private int index;

  OrderedMapIterator(OrderedMap map, int index) {
    this.map = map;
    this.index = index;
  }

  int index() {
    return index;
  }

  public boolean atEnd() {
    return index < 0 || index >= map.size();
  }

  public boolean atBegin() {
    return index == 0;
  }

  /**
   * Returns the key/value {@link Pair} at this position, or null at the end or before the begin.
   */
  public Object get() {
    return atEnd() ? null : map.entry(index);
  }

  public void advance() {
    index++;
  }

  /**
   * Moves one element back; from the end this is the last element.
   */
  public void retreat() {
    if (index > map.size()) {
      index = map.size();
    }
    index--;
  }

  public boolean hasMoreElements() {
    return !atEnd();
  }

  public Object nextElement() {
    Pair p = (Pair) get();
    advance();
    return (p == null) ? null : p.second;
  }
}
