// Stand-in for the JGL library's com.objectspace.jgl.BinaryPredicate, which no registry serves.
// Own code, written from this project's callers: only the members they call.
package com.objectspace.jgl;

/**
 * A strict ordering predicate: <code>execute(a, b)</code> tells whether a is less than b.
 */
public interface BinaryPredicate {

  boolean execute(Object first, Object second);
}
