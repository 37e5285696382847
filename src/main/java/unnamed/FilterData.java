/*
 * Serializable abstract base holding a BaseFunctions reference fixed at construction.
 */
package unnamed;

import java.io.Serializable;

public abstract class FilterData
	implements Serializable
{
	protected final BaseFunctions data;

	public FilterData(BaseFunctions data)
	{
		this.data = data;
	}
}
