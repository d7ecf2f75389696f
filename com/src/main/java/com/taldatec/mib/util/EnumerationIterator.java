/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call, so reading elements
 * advances the wrapped iterator.
 */
package com.taldatec.mib.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over the elements of an Iterator.
 */
public class EnumerationIterator<T> implements Enumeration<T> {

  private final Iterator<T> iterator;

  public EnumerationIterator(Iterator<T> iterator) {
    this.iterator = iterator;
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public T nextElement() {
    return iterator.next();
  }
}
