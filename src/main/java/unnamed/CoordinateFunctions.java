/*
 * Holds a shared static registry and installs a DefaultFilterData extension on construction.
 * parseCoordinate turns degree, minute and second fractions plus a direction letter into signed
 * decimal degrees.
 */
package unnamed;

import java.util.HashMap;

public class CoordinateFunctions
    extends BaseFunctions
{
    protected static final HashMap registry = new HashMap();

    public CoordinateFunctions()
    {
        super();

        addExtension(new DefaultFilterData(this));
    }

    public static double parseCoordinate(Fraction[] f, String dir)
    {
        double value;

        double d = f[0].doubleValue();
        double m = f[1].doubleValue();
        double s = f[2].doubleValue();
        if (Double.isNaN(m)) m = 0;
        if (Double.isNaN(s)) s = 0;

        boolean neg = ("S".equalsIgnoreCase(dir) || "W".equalsIgnoreCase(dir));
        // Out-of-range parts give 256.0, and NaN minutes or seconds count as 0. For example,
        // 12°30'36" S gives (43200 + 1800 + 36) / 3600 = -12.51.
        if (!((d >= 0) && (d <= 180) && (m >= 0) && (m < 60) && (s >= 0) && (s < 60))) {
            value = 256.0;
        }
        else {
            value = (d * 3600.0 + m * 60.0 + s) / 3600.0;
            if (neg) value = -value;
        }

        return value;
    }

}
