package unnamed;

/**
 * Receives the progress of a running operation.
 */
public interface ProgressCallback {
	
	/**
	 * No range is enforced here; caller and implementation must agree on f's scale.
	 */
	public void setProgress(float f);
	
	public void reset();
	
}
