/*
 * Map-backed state holder; each setValue updates the count and clears keys, dropping any cached
 * key list.
 */
package app.core;

import java.util.HashMap;

public class MapState extends MapBase{
   public void setValue(Object value, String key){
	   map.put(key, value);
	   size = map.size();
	   keys = null;
   }
   public MapState(int size){
	   map = new HashMap<String, Object>(size);
   }
}
