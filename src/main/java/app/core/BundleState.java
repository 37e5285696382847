/*
 * Keeps state in an Android Bundle, implementing the StateStore getters and setters by passing
 * them straight to the bundle. setValue stores each object by type: as a byte array, string,
 * nested bundle, parcelable or float array, or else as a nested bundle tagged with a "_class" name
 * that a Saveable fills through this same store. getValue reverses the tagged case by loading that
 * class and building it with this store pointed at the nested bundle. Lookups are kept in a lazily
 * created cache, with NULL_VALUE marking keys that resolved to null. Both methods swap the bundle
 * field for a nested bundle and put it back afterwards.
 */
package app.core;

import android.graphics.ColorMatrix;
import android.os.Bundle;
import android.os.Parcelable;

import app.core.CacheFiles.Saveable;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;

import static app.core.CacheFiles.NULL_VALUE;

public class BundleState extends StateStore{
	Bundle bundle;
	/**
	 * Results of getValue by key; null until the first lookup creates it.
	 */
	HashMap<String,Object> cache;
	
	public BundleState(){
		bundle = new Bundle();
	}
	public BundleState(Bundle bundle){
		this.bundle = bundle;
	}
	public String getString(String key){
		return bundle.getString(key);
	}
	public float getFloat(String key){return bundle.getFloat(key);}
	public int getInt(String key){return bundle.getInt(key);}
	public int getInteger(String key){return bundle.getInt(key);}
	public long getLong(String key){return bundle.getLong(key);}
	public boolean getBoolean(String key){return bundle.getBoolean(key);}

    @Override
	public Object getValue(String key){
		Object value = null;
		if(cache != null){
		   value = cache.get(key);
		   // An earlier lookup of this key resolved to null, so the bundle is not read again.
		   if(value == NULL_VALUE)
			   return null;
		}
		if(value == null){
		  // The outer bundle and cache are saved because the constructor below reads through this
		  // same store.
		  Bundle state = bundle;
		  HashMap<String,Object> outerCache = cache;
		  value = bundle.get(key);
		  if(value instanceof Bundle){
			  Bundle item = (Bundle)value;
			  String className = item.getString("_class");
			  if(className != null){
				 value = null;
				 
				  try{
					  Class<?> savingClass = getClass().getClassLoader().loadClass(className);
					  try{
						  Constructor<?> constructor = savingClass.getConstructor(StateStore.class);
						  // The store is pointed at the nested bundle and its cache dropped, so
						  // the constructor's getValue calls read the nested keys and can't hit
						  // cached outer entries.
						  bundle = item;
						  cache = null;
		                  value = constructor.newInstance(this);
					  }catch(NoSuchMethodException e){
							// Classes without a StateStore constructor are built with no arguments
							// and get none of the saved values.
							value = savingClass.newInstance();
						}
				  }catch (Exception ex){
	    			
	    		  }
				  // Runs after a caught failure too, so the store always returns to the outer
				  // bundle and cache.
				  bundle = state;
				  cache = outerCache;
			  }
		  }else if (value instanceof byte[]){
			  // A raw byte array becomes a blob whose length is the whole array.
			  value = new ByteBlob((byte[])value);
		  }
          if(cache == null)
        	  cache = new HashMap<String, Object>();
          // Stored in the restored outer cache, so a repeat lookup of the key returns the same
          // object.
          cache.put(key, (value != null ? value : NULL_VALUE));
		}
		return value;
	}

	public void setValue(Object object, String key){
		Bundle state = bundle;

		if(object instanceof ByteBlob){
			ByteBlob blob = (ByteBlob)object;
			// Only the first getLength bytes are kept: a 16-byte array with length 10 is stored as
			// a 10-byte array.
			state.putByteArray(key, Arrays.copyOf(blob.getBytes(), blob.getLength()));
		}else if(object instanceof String){
            state.putString(key, (String)object);
		}else if(object instanceof BundleState){
			state.putBundle(key, ((BundleState)object).bundle);
		}else if (object instanceof Parcelable){
			state.putParcelable(key, (Parcelable)object);
		}else if(object instanceof ColorMatrix){
            // Saved as a plain float array, so getValue later returns a float[] rather than a
            // ColorMatrix.
            state.putFloatArray(key, ((ColorMatrix)object).getArray());
		}else if (object != null){
			Bundle item = new Bundle();
			// The class name loses every "Mutable", so app.core.MutableArray is recorded as
			// app.core.Array and getValue later loads whatever class that name gives.
			String name = object.getClass().getName().replace("Mutable", "");
			item.putString("_class", name);
			if(object instanceof Saveable){
			  try{
				// Redirects the store so that the setters called by save write into the nested
				// bundle.
				bundle = item;
                ((Saveable)object).save(this);
			  }catch (Exception ex){}
			  // Restored even when save threw, since the exception is swallowed above.
			  bundle = state;
			}
	        // Objects that are not Saveable still get a bundle holding only "_class", so getValue
	        // rebuilds them from their constructor alone.
	        state.putBundle(key, item);
		}
	}

	public void setFloat(float value, String key){bundle.putFloat(key, value);}
	public void setInt(int value, String key){bundle.putInt(key, value);}
	public void setLong(long value, String key){bundle.putLong(key, value);}
	public void setBoolean(boolean value, String key){bundle.putBoolean(key, value);}
}
