/*
 * Treats an object's public instance fields as its state. save writes Float, Integer and
 * Callback-valued fields to a StateStore, restore reads each field back by name, copyFrom copies
 * fields from another object, and get and set reach one field by name. A Callback field is never
 * replaced but asked to copyFrom the new value, and final fields are skipped except for that
 * Callback case. One try covers each whole loop, so the first failing field ends the loop and the
 * fields after it are left untouched.
 */
package app.core;

import app.core.CacheFiles.Accessor;
import app.core.CacheFiles.Callback;
import app.core.CacheFiles.Saveable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectiveBundle extends ReflectBase implements Saveable, Accessor {
	@Override
	public Object get(String key){
	  Object value = null;
	  try {
		// getField sees only public fields, inherited ones included; a missing field yields null.
		value = getClass().getField(key).get(this);
	  } catch (Exception ex) {}
	  return value;
	}

	@Override
	public void save(StateStore store){
		try{
		  Class<?> thisClass = (Class<?>)getClass();
		  Field[] fields = thisClass.getFields();
		  for(Field field : fields){
         int mods = field.getModifiers();
	     if(Modifier.isStatic(mods))
		   continue;
		 String name = field.getName();
	     Object value = field.get(this);
	     // Callback fields are saved even when final, through setValue, which in BundleState
	     // stores them as nested bundles.
	     if(value instanceof Callback){
	        store.setValue(value, name);
             continue;
	     }
	     if(Modifier.isFinal(mods))
      	   continue;
		 // Primitive float and int fields arrive boxed; fields of any other type are not saved.
		 if(value instanceof Float){
		   float number = (Float)value;
		   store.setFloat(number, name);
		 }else if(value instanceof Integer){
	       int number = (Integer)value;
	       store.setInt(number, name);
	     }
		}
	  }catch (Exception e){}
    }

	public void copyFrom(Object other){
	  try{
		Field[] fields = getClass().getFields();
		for(Field field : fields){
	     int mods = field.getModifiers();
	     if(Modifier.isStatic(mods))
		   continue;
	     // other must be an instance of the class that declares the field, or the lookup throws
	     // and copying stops.
	     Object value = field.get(other);
	     if(value instanceof Callback){
	         // The field's current Callback must be non-null, or the call throws and copying
	         // stops.
	         Callback callback = (Callback)field.get(this);
	         callback.copyFrom(value);
	         continue;
		 }
	     if(Modifier.isFinal(mods))
      	   continue;	
		   // Null values are copied too, unlike in restore.
		   field.set(this, value);
		}
	  } catch (Exception e) {}
	}	

	@Override
	public void set(Object value, String key){
      try {
         Field field = getClass().getField(key);
     	 if(value instanceof Callback){
  	         Callback callback = (Callback)field.get(this);
  	         callback.copyFrom(value);
  		 }else{
  	       field.set(this, value);
  		 }
	  } catch (Exception e) {}
	}
	
	public void restore(StateStore store){
		try{
		  Class<?> thisClass = (Class<?>)getClass();
		  Field[] fields = thisClass.getFields();
		  for(Field field : fields){
         int mods = field.getModifiers();
	     if(Modifier.isStatic(mods))
		   continue;
	     Object value = store.getValue(field.getName());
	     // Missing or null stored values leave the field as it is.
	     if(value == null)
	    	 continue;
	     if(value instanceof Callback){
	         Callback callback = (Callback)field.get(this);
	         callback.copyFrom(value);
	         continue;
		 }
	     if(Modifier.isFinal(mods))
      	   continue;
         // A value whose type doesn't fit the field throws and ends the restore for all later
         // fields.
         field.set(this, value);
	   }
	  }catch (Exception e){}
 }	
}
