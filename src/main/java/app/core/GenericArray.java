/*
 * Array wrapper with a logical size that may be smaller than its backing array; searches compare
 * by identity. mutableCopy and copy return a MutableArray holding a copy of the items, while view
 * returns this same object, which MutableArray replaces with a snapshot.
 */
package app.core;

import java.util.Iterator;

public class GenericArray<T> extends ReflectBase implements Iterable<T>{
	/**
	 * Walks indices 0 to size-1 through get; remove does nothing, so the array stays unchanged.
	 */
	private final class ArrayIterator implements Iterator<T> {
		  private int index=0;

		  public boolean hasNext() {
		    return index < size;
		  }

		  public T next() {
		    return get(index++);
		  } 

		  public void remove() {
		    // do nothing
		  } 
	}

	T items[];
    int size;

    public GenericArray(T...items){
     this.items = items;
     size = items.length;
    }
    /**
     * Slots at and beyond size are ignored by every lookup.
     */
    public GenericArray(T[] items, int size){
     this.items = items;
     this.size = size;
    }
    
	public GenericArray<T> copyRange(int start, int length){
    	// start and length are not checked; arraycopy throws when the range runs past the backing
    	// array.
    	T[] items = (T[])new Object[length];
    	if(length > 0)
   		 System.arraycopy(this.items, start, items, 0, length);
    	return new GenericArray<T>(items, length);
    }
    /**
     * Returns null when the array is empty.
     */
    public final T last(){ return (size > 0 ? items[size-1] : null);}
    public final T get(int option){return items[option];}

    /**
     * Uses identity (==), not equals, and a null argument is never found.
     */
    public final boolean contains(Object option){
    	if(option != null){
	      for(int i=0,n=size; i<n; i++)
	    	  if(items[i] == option)
	    		  return true;
    	}
    	return false;
    }
    public final int size(){return size;}
	public final int indexOf(Object object){
	  for(int i=0,n=size; i<n; i++)
		  if(object == items[i])
			  return i;
	  return -1;
  }
	public GenericArray<T> view(){ return this;}
	public GenericArray<T> mutableCopy(){
	  // A size of 0 gives an empty backing array, which insert grows on the first add.
	  MutableArray<T> copy = new MutableArray<T>(size);
	  copy.size = size;
	  if(size > 0)
	   System.arraycopy(items, 0, copy.items, 0, size);
	  return copy;
	}
	
	@Override
    public GenericArray<T> copy(){
	  return mutableCopy();	
	}
	
	public Iterator<T> iterator(){
		return new ArrayIterator();
	}
}
