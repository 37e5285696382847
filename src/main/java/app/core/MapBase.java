/*
 * Fields for map-backed subclasses: the map, a keys array and a count that MapState keeps equal to
 * the map's size.
 */
package app.core;

import java.util.HashMap;

public class MapBase extends ReflectBase {
    HashMap<String, Object> map;
    protected GenericArray<String> keys;
    int size;
}
