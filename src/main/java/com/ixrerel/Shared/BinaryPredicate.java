/*
 * Defines a two-object test, plus a variant that matches only when both arguments are the exact
 * instances it was built with, compared by reference.
 */
package com.ixrerel.Shared;

public interface BinaryPredicate {
	boolean test (Object o1, Object o2);


	public static class IdentityPairPredicate implements BinaryPredicate {
		public final Object first;
		public final Object second;

		public IdentityPairPredicate (Object o1, Object o2) {
			first = o1;
			second = o2;
		}

		@Override
		public boolean test (Object o1, Object o2) {
			return o1 == first && o2 == second;
		}
	}
}
