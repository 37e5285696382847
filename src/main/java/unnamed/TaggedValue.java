/*
 * Serializable pair of an int tag and a BaseFunctions value, both fixed at construction.
 */
package unnamed;

import java.io.Serializable;

public class TaggedValue
    implements Serializable
{
    private final int tag;
    private final BaseFunctions value;

    public TaggedValue(int tag, BaseFunctions value)
    {
        this.tag = tag;
        this.value = value;
    }
}
