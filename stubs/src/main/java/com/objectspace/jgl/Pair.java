// Stand-in for the JGL library's com.objectspace.jgl.Pair, which no registry serves.
// Own code, written from this project's callers: only the members they call.
package com.objectspace.jgl;

/**
 * A mutable holder of two objects.
 */
public class Pair {

  public Object first;
  public Object second;

  public Pair() {
  }

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public String toString() {
    return "Pair(" + first + ", " + second + ")";
  }
}
