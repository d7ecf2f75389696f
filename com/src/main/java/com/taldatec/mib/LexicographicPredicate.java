package com.taldatec.mib;

import com.objectspace.jgl.BinaryPredicate;

/**
 * The LexicographicPredicate defines a comparison predicate between strings
 * based on their lexicographic order.
 */
public class LexicographicPredicate implements BinaryPredicate {
	/**
	 * Shared stateless instance.
	 */
	public static LexicographicPredicate instance = new LexicographicPredicate();

	/**
	 * Tests whether the first string lexicographically precedes the second.
	 *
	 * @param x  a String
	 * @param y  a String
	 * @return   <code>true</code> if x is less than y
	 */

	public boolean execute(Object x, Object y) {
		// Both arguments must be non-null Strings, otherwise a cast or null exception is thrown.
		if (((String) x).compareTo((String) y) < 0) {
			return true;
		}
		return false;
	}
}
