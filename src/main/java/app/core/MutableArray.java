/*
 * Growable array built on GenericArray's items and size. Inserts shift later items up and grow the
 * backing array when it is full, while removals shift items down and null the freed slots so the
 * array holds no stale references. view returns a snapshot copy, unlike GenericArray's view.
 */
package app.core;

public class MutableArray<T> extends GenericArray<T>{
  public MutableArray(int size){
    // The empty varargs call gives a zero-length array, which is replaced on the next line.
    super();
    items = (T[])new Object[size];
  }
  public void set(int item, T object){
    items[item] = object;
  } 
  public void addAll(GenericArray<T> other){
    if(other != null){
      for(T obj: other)
        add(obj);
    }
  }

  /**
   * index must lie between 0 and size; it is not checked.
   */
  public void insert(T object, int index){
 	  T[] items = this.items;
 	  if(size == items.length){
 		   // grow by 12 for small arrays, otherwise by half the current size
 		   T[] array = (T[])new Object[size+ (size < 6 ? 12 : size >> 1)];
 		   // The two copies leave a gap at index while moving into the larger array.
 		   System.arraycopy(items, 0, array, 0, index);
 		   System.arraycopy(items, index, array, index+1, size-index);
 		   items = array;
 		   this.items = items;
 	   }else
 	  {
 	    int i=size;
 	    // Shifts from the end downward so that no item is overwritten before it moves.
 	    while(i > index){
 	      items[i] = items[i-1];   	     
 	      i--;
 	    }
 	  }
 	  
 	  items[index] = object;
 	  size++;
  }

  /**
   * index must lie between 0 and size-1.
   */
  public void removeAt(int index){
 		final T[] items = this.items;
 		int object = size-1;
 	    for (int i=index;i<object;i++)
 	      items[i] = items[i+1];
 	    this.items[object] = null;
 	    size = object;
  }
  
  public GenericArray<T> view(){
	  final T[] array = (T[])new Object[size];
	  if(size > 0)
	   System.arraycopy(items, 0, array, 0, size); 
	  return new GenericArray<T>(array, size);
  }
  public void removeFirst(int numItems){
  	  T[] items = this.items;
  	  // numItems must not exceed size: with size 5 and numItems 2, items 2 to 4 move to 0 to 2,
  	  // slots 3 and 4 are nulled and size becomes 3.
  	  int i, n=(i=size)-numItems;
  	  for(int j=0; j<n; j++)
  		  items[j] = items[j+numItems];
  	  for(int i1=n; i1<i; i1++)
  		  items[i1] = null;
  	  size = n;
  }

  public void add(T object){
	insert(object, size);
  }
  
  public void clear(){
	 final T[] items = this.items;
	 int i, n;
	 for (i = 0, n = size; i < n; i++)
	   items[i] = null;
	 size = 0;
  }
  
  /**
   * Removes and returns the first element, or null when the array is empty.
   */
  public T poll(){
	if(size == 0)
		return null;
	final T first = items[0];
	removeAt(0);
	return first;
  }

  public void removeLast(){
  	// Does nothing when the array is empty.
  	final int newSize = size-1;
  	if(newSize >= 0){
  	  	items[newSize] = null;
  	  	size = newSize;
  	}
    }
  
  /**
   * Removes every identity match: [a,b,b,c] without b becomes [a,c].
   */
  public void remove(Object object){
	          T items[] = this.items;
	          int currentSize = size;
	        for(int i=0; i < currentSize; i++){
	          if(object == items[i]){
	               int oldSize = currentSize - 1;
	               for(int j=i; j<oldSize; j++)
	            	    items[j] = items[j+1];
    	           items[oldSize] = null;
    	           size = currentSize = oldSize;
    	           // Rechecks slot i, which now holds the item shifted down into it.
    	           i--;
	          }
	        }
   }
}
