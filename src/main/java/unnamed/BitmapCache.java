/*
 * Queues FilterState entries in a slot array, stamps each with a generation number, and feeds the
 * current ones to a single BitmapLoadTask2 worker. insert stamps and stores entries, cancelAll
 * resets stale entries and starts the worker, and the worker drains entries through takeExpired
 * until that returns null. setHandler bumps the generation, so entries queued earlier stop
 * counting as current. Methods that touch the array are synchronized because the worker runs on
 * its own thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

// queue of preview entries loaded from zipped raw resources by a background task
public class BitmapCache {
    Context context;
    Handler handler;
    /**
     * An entry counts as current only while its flags equal this stamp.
     */
    int generation;
    
    /**
     * Null slots are empty; the first insert creates 16 slots, and the array grows by 8 when none
     * is free.
     */
    private FilterState[] entries;
    /**
     * One past the highest slot that may hold a current entry.
     */
    private int size;
    
    /**
     * Volatile because the worker clears it from its own thread.
     */
    private volatile BackgroundTask loader;
    
    public BitmapCache(Context context) {
    	this.context = context;
    	generation = 0;
    }
    
    /**
     * Returns null when no current entry remains, which ends the worker's loop.
     */
    final synchronized FilterState takeExpired() {
        FilterState[] queue = entries;
        FilterState result = null;
        
        for (int n = 0, e = size ; n < e ; n++) {
            if (queue[n] != null &&
                queue[n].flags == generation) {
            	
                result = queue[n];
                queue[n] = null;
                break;
            }
        }
        
        // Shrink size to one past the last current entry left, e.g. current entries at slots 0 and
        // 5 with slot 0 taken give size 6.
        int n = size-1;
        while (n >= 0) {
        	if (queue[n] != null &&
        		queue[n].flags == generation) {
        		break;
        	} else {
        		n--;
        	}
        }
        size = n+1;
        
        // With nothing left, clearing the loader lets the next cancelAll start a new worker.
        if (result == null) {
        	loader = null;
        }
        return result;
    }
    
    /**
     * Reuses any stored entry whose flags are 0, scanning the whole array rather than stopping at
     * size, and allocates otherwise.
     */
    public final synchronized FilterState obtain() {
    	FilterState[] queue = entries;
        FilterState ret = null;
        
        if (queue != null) {
	        for (int n = 0, e = queue.length ; n < e ; n++) {
	            if (queue[n] != null &&
	                queue[n].flags == 0) {
	            	ret = queue[n];
	            	queue[n] = null;
	                break;
	            }
	        }
        }
        
        if (ret == null) {
	        ret = new FilterState();
        }
        
        return ret;
    }
    
    public final synchronized void setHandler(Handler newHandler) {
        // Stops the worker and drops pending result messages so none reach the old handler.
        if (handler != newHandler) {
            stop(false);
            if (handler != null) {
            	handler.removeMessages(57843);
                handler.removeMessages(57844);
            }
            handler = newHandler;
        }
        generation++; // flag all as expired
    }
    
    /**
     * Drops queued entries with the same label, ignoring case: all of them when the state holds a
     * bitmap whose config is not ARGB_4444, otherwise only those with an equal color matrix.
     */
    public final synchronized void removeDuplicates(FilterState state) {
        FilterState[] queue = entries;
        
        if (queue != null) {
            for (int n = size-1 ; n>= 0 ; n--) {
                if (queue[n] != null &&
                	queue[n].label != null &&
                	queue[n].label.equalsIgnoreCase(state.label)) {
                	
                    boolean isDuplicate = false;
                    
                	if (state.bitmap != null) {
                		isDuplicate = !Bitmap.Config.ARGB_4444.equals(state.bitmap.getConfig());
                	} else {
                		isDuplicate = AppHelpers.colorMatrixEquals(state.colorMatrix, queue[n].colorMatrix);
                	}
                	
                	if (isDuplicate) {
	                	FilterState orphan = queue[n];
	                    queue[n] = null;
	                    recycle(orphan);
                    }
                }
            }
        }
    }

    /**
     * Setting size to 0 makes takeExpired return null.
     */
    public synchronized void stop(boolean param) {
        BackgroundTask loader = this.loader;
        if (loader != null) {
            if (loader.getStatus() == TaskState.RUNNING) {
                loader.cancel(true);
            }
        }
        this.loader = null;
        size = 0;
    }
    
    /**
     * Resets each stored entry not stamped current, then starts a worker if none is active.
     */
    public final synchronized void cancelAll() {
    	FilterState[] queue = entries;
        if (queue != null) {
            for (int n = 0, e = queue.length ; n < e ; n++) {
                if (queue[n] != null && queue[n].flags != generation) {
                	queue[n].reset();
                }
            }
                        
            if (loader == null) {
                loader = (new BitmapLoadTask2(this)).execute();
            }
        }
    }

    public final void releaseHandler(Handler handler) {
    	if (this.handler == handler) {
    		handler.removeMessages(57843);
    		handler.removeMessages(57844);
    		this.handler = null;
    	}
    }

    /**
     * Parks the reset item in the first empty slot; a full or missing array keeps nothing.
     */
    public final synchronized void recycle(FilterState item) {
    	item.reset();
    	
    	FilterState[] queue = entries;
        if (queue != null) {
            for (int n = 0, e = queue.length ; n < e ; n++) {
                if (queue[n] == null) {
                    queue[n] = item;
                    break;
                }
            }
        }
    }
    
    public final synchronized boolean insert(FilterState item) {
    	item.flags = generation;
    	FilterState[] queue = entries;
    	
    	if (queue == null) {
    		entries = queue = new FilterState[16];
    		queue[0] = item;
    		size = 1;
    	} else {
    		// check if already exists
    		for (int n = size-1 ; n >= 0 ; n--) {
    			if (queue[n] != null &&
    				queue[n].label != null &&
    				queue[n].label.equalsIgnoreCase(item.label)) {
    				
    				// If the item is already queued with an equal color matrix, that entry is
    				// re-stamped and the new item is recycled.
    				if (AppHelpers.colorMatrixEquals(item.colorMatrix, queue[n].colorMatrix)) {
	    	            queue[n].flags = generation;
	    	            item.reset();
	    	            recycle(item);
	    				return true;
    				}
    			}
    		}
    		
    		// Take the first empty or stale slot; a displaced stale entry is recycled.
    		int n = 0;
    		int e = queue.length;
    		
    		// find a free slot
            for (; n < e ; n++) {
            	if (queue[n] == null ||
                	queue[n].flags != generation) {
            		break;
            	}
            }
            
            if (n < e) {
            	if (queue[n] == null) {
            		queue[n] = item;
            	} else if (queue[n].flags != generation) {
            		FilterState orphan = queue[n];
            		queue[n] = item;
            		recycle(orphan);
            	}
            	if (n >= size) { size = n+1; }
            } else {
            	// When all slots are current, 16 slots grow to 24, the item lands in slot 16, and
            	// size becomes 17.
            	FilterState[] newQueue = new FilterState[e + 8];
                for (int i = 0; i < e ; i++) {
                	newQueue[i] = queue[i];
                }
                newQueue[e] = item;
                size = e+1;
                entries = newQueue;
            }
    	}
        return true;
    }
}
