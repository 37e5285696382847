/*
 * Holds a private DecimalFormat "#.##" allowing at most two fraction digits.
 */
package app.view;

import app.core.ReflectBase;

import java.text.DecimalFormat;

public class NumberFormatter extends ReflectBase {
	
	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	
}
