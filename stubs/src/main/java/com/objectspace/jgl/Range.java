// Stand-in for the JGL library's com.objectspace.jgl.Range, which no registry serves.
// Own code, written from this project's callers: only the members they call.
package com.objectspace.jgl;

/**
 * A half-open range [begin, end) of positions in an {@link OrderedMap}.
 */
public class Range {

  public OrderedMapIterator begin;
  public OrderedMapIterator end;

  public Range(OrderedMapIterator begin, OrderedMapIterator end) {
    this.begin = begin;
    this.end = end;
  }
}
