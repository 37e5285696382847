/*
 * Abstract key-value store whose setters do nothing and whose getters return zero, false or null,
 * so a subclass overrides only what it supports. getInt and getInteger are separate methods that a
 * subclass must each override.
 */
package app.core;

public abstract class StateStore extends ReflectBase{
	public void setValue(Object object, String key){}
    public Object getValue(String key){
    	return null;
    }
	
	public void setFloat(float value, String key){}
	public void setInt(int value, String key){}
	public void setLong(long value, String key){}
	public void setBoolean(boolean value, String key){}
	
	public float getFloat(String key){return 0.0f;}
	public int getInt(String key){return 0;}
	public int getInteger(String key){return 0;}
	public long getLong(String key){return 0;}
	public boolean getBoolean(String key){return false;}

}
