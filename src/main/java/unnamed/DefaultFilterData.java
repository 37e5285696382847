/*
 * A concrete FilterData that adds nothing and passes its BaseFunctions instance straight to the
 * parent.
 */
package unnamed;

public class DefaultFilterData extends FilterData {
	public DefaultFilterData(BaseFunctions instance) {
		super(instance);
	}
}
