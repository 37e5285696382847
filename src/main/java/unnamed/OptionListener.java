/*
 * value is untyped, so the receiver must cast it to whatever the id implies.
 */
package unnamed;

/**
 * Receives the result of a picker panel: an id (0 dismisses) and its value.
 */
public interface OptionListener {
	void onResult(int id, Object value);
}
