/*
 * Lazily creates and caches one BaseFunctions instance per class, with a separate list recording
 * creation order; hasInstance reports whether a class is cached.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class EffectRegistry implements Serializable
{
    private final HashMap instances = new HashMap();
    private final ArrayList created = new ArrayList();

    public BaseFunctions getInstance(final Class clazz)
    {
        BaseFunctions object = null;

        // Classes that are not BaseFunctions subtypes get null and no cache entry.
        if (BaseFunctions.class.isAssignableFrom(clazz))
        {
            if (this.instances.containsKey(clazz))
            {
                object = (BaseFunctions) this.instances.get(clazz);
            }
            else
            {
                try
                {
                    object = (BaseFunctions) clazz.newInstance();
                }
                catch (Exception e)
                {
                    // When newInstance throws, for example without a public no-argument
                    // constructor, nothing is cached, so a later call tries again.
                    return null;
                }

                instances.put(clazz, object);
                created.add(object);
            }
        }

        return object;
    }

	public boolean hasInstance(final Class clazz)
	{
		return this.instances.containsKey(clazz);
	}
}
