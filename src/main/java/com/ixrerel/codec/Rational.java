/*
 * Number backed by an int numerator and denominator, e.g. 7/2 gives 3.5 from doubleValue and
 * floatValue but 3 from intValue and longValue, which use integer division.
 */
package com.ixrerel.codec;

public class Rational extends Number {
	
	public final int numerator;
	public final int denominator;
	
	public Rational(int numerator,int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	@Override
	public double doubleValue() {
		return (double) numerator / denominator;
	}

	@Override
	public float floatValue() {
		return (float) ((double) numerator / denominator);
	}

	@Override
	public int intValue() {
		return numerator / denominator;
	}

	@Override
	public long longValue() {
		// The cast binds to numerator only, so the division is done in long arithmetic.
		return  (long) numerator / denominator;
	}
}
