/*
 * Holds one mutable int in its public field value.
 */
package app.view;

public class Counter {
	
	public int value;

}
