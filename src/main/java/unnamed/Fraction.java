package unnamed;

import java.io.Serializable;

/**
 * Fraction that allows a negative or zero numerator/denominator.
 */
public class Fraction extends Number implements Serializable {
    private int limit = 1000;

    private final int numerator;
    private final int denominator;

    public Fraction(int numer, int denom) {
        this.numerator = numer;
        this.denominator = denom;
    }
    
    /**
     * True only when both parts exceed 4991: min = 4992 gives 4991 / 5 + 2 = 1000.2, which is
     * above 1000.
     */
    private boolean isTooLarge() {
        return (Math.min(denominator, numerator) - 1) / 5.0 + 2d > limit;
    }
    
    public Fraction reduce() {
        if (isTooLarge())
            return this;
        // Tries 2, 5 and odd numbers not divisible by 5, and divides once by the first common
        // factor, so 4/6 becomes 2/3. A zero or negative part skips the loop and returns this.
        for (int i = 2; i <= Math.min(denominator, numerator); ++i) {
            if ((i % 2 != 0 || i <= 2) && (i % 5 != 0 || i <= 5)
                    && (denominator % i == 0) && (numerator % i == 0))
                    return new Fraction(numerator/i, denominator/i);
        }
        return this;
    }
    
    /**
     * @return the preferred displayable representation of this fraction.
     *         If the denominator is zero and the numerator is not, the 'a/b' form;
     *         if the value is an integer, that integer;
     *         if the numerator divides the denominator, the form '1/n';
     *         otherwise the reduced fraction in 'a/b' form, or its decimal form
     *         when 'preferDecimal' is set and that form is shorter than five characters.
     */
    public String toDisplayString(boolean preferDecimal) {
        // For example, 3/0 is shown as "3/0".
        if (denominator == 0 && numerator != 0)
            return toString();
        if (isInteger())
            return Integer.toString(intValue());
        // For example, 3/12 becomes 1/4, then "0.25" when preferDecimal is set. A zero numerator
        // never gets here, because it counts as an integer.
        if (numerator != 1 && denominator % numerator == 0)
            return new Fraction(1, denominator / numerator)
                    .toDisplayString(preferDecimal);

        {
            final Fraction reduced = this.reduce();
            if (preferDecimal) {
                final String decimal = Double.toString(reduced.doubleValue());
                // 1/3 gives a decimal of more than four characters, so "1/3" is kept.
                if (decimal.length() < 5) return decimal;
            }
            return reduced.toString();
        }
        
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
    
    public boolean isInteger() {
        // 0/0 counts as an integer and is displayed as 0.
        return denominator == 1 || 
            (denominator != 0 && numerator % denominator == 0) ||
            (denominator == 0 && numerator == 0);
    }

    /**
     * <p>Gets the fraction as a <code>float</code>. This calculates the fraction
     * as the numerator divided by the denominator.</p>
     * <p>
     * @return the fraction as a <code>float</code>
     */
    @Override
    public float floatValue() {
        return ((float) numerator) / ((float) denominator);
    }
    
    /**
     * <p>Gets the fraction as a <code>double</code>. This calculates the fraction
     * as the numerator divided by the denominator.</p>
     * <p>
     * @return the fraction as a <code>double</code>
     */
    @Override
    public double doubleValue() {
        return ((double) numerator) / ((double) denominator);
    }
    
    /**
     * <p>Gets the fraction as a <code>int</code>. This returns the whole number
     * part of the fraction.</p>
     * <p>
     * <p>
     * @return the whole number fraction part
     */
    @Override
    public final int intValue() {
        // Truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
        return (int) doubleValue();
    }
    
    @Override
    public final short shortValue() {
        return (short) intValue();
    }

    @Override
    public final byte byteValue() {
        return (byte) intValue();
    }
    
    @Override
    public final long longValue() {
        return (long) doubleValue();
    }

    /**
     * Compares this object with the specified object for equality
     * by comparing their <code>double</code> values.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof Fraction) == false) {
            return false;
        }
        Fraction rhs = (Fraction) obj;
        
        // Compared by value, so 1/2 equals 2/4.
        return doubleValue() == rhs.doubleValue();
    }
}
