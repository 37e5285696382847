/*
 * Base for tool effects; every instance attaches its own DefaultFilterData extension on
 * construction.
 */
package unnamed;

import java.util.HashMap;

public class ToolEffectBase extends BaseFunctions
{
    protected static final HashMap registry = new HashMap();
    
    public ToolEffectBase()
    {
        this.addExtension(new DefaultFilterData(this));
    }
}
