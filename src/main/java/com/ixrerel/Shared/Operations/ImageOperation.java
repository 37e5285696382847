/*
 * Keeps one ImageProxyState per integer key, linking ImageJob proxies to an image operation, and
 * settles them when the operation ends. attachProxy creates or reuses a key's state and, under the
 * proxy's monitor, starts loading, retains, pins or begins a file change, recording each in the
 * state. The work then reads the states through stateForKey and timImageProxyForKey. didFinish or
 * release commit each state once, accepting or undoing what was recorded, and didFinish then links
 * related proxies, reports failure to the delegate and notifies every proxy. A decoder handle
 * guarded by lock lets cancel reach a running native decode.
 */
package com.ixrerel.Shared.Operations;

import UIKit.BitmapHolder;

import core.CallbackInvoker;
import core.FileSource;
import core.ImageLoader;
import core.LoadCallback;
import core.OperationError;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.ixrerel.FileUtils;
import com.ixrerel.Shared.BitmapImageProxy;
import com.ixrerel.Shared.ImageJob;
import com.ixrerel.Shared.TimImageProxy;

import java.io.File;

public class ImageOperation extends BaseOperation {
	
	/**
	 * Zero means no native decoder; it is written and read for cancelling while holding lock.
	 */
	int decoderHandle;
	final Object lock = new Object();
	public FileSource source;
	/**
	 * Keys used here include 100 for the main image (attachImage) and 65536 for the size-limited
	 * source (setMaximumSize).
	 */
	final SparseArray states;
	
	public ImageOperation() {
		super();
		states = new SparseArray(4);
	}
	
	/**
	 * Only a state with a source file and no target yet gets a path; otherwise null is returned,
	 * and "" when no unique file could be made. Key 3 yields a png named from "cutout", any other
	 * key a "filter" file with the proxy file extension.
	 */
	protected String _createFilePathForKey(int key) {
		ImageProxyState state = stateForKey(key);
		String targetPath = null;
		
		if(state != null && state.sourceFile != null && state.targetFile == null) {
			
			String basename;
			String extension;
			
			if(key == 3) {
				basename = "cutout";
				extension = "png";
			} else {
				basename = "filter";
				extension = TimImageProxy.fileExtension;
			}
			
			File file = FileUtils.createUniqueFile(new File(state.sourceFile.getPath()), basename, extension);
			targetPath = file == null ? "" : file.getPath();
		}
		
		return targetPath;
	}
	
	/**
	 * Passing the current handle again does nothing; only a change takes the lock.
	 */
	void _setDecoder(int handle) {
		if(handle != decoderHandle) {
			if(handle == 0) 
				getScale();
			
			synchronized(lock) {
				decoderHandle = handle;
			}
		}
	}
	
	/**
	 * The first error is kept; later calls never overwrite it.
	 */
	void _setError(int code, int subcode) {
		if(callback != null && callback.error == null) 
			callback.error = new OperationError(code, subcode);
	}
	
	protected void _setFilePathForKey(String filePath, int key) {
		ImageProxyState state = stateForKey(key);
		if(state != null) 
			state.targetFile = new FileSource(filePath);
	}
	
	/**
	 * Reusing a key keeps the earlier state and its flags. A null proxy still creates the state.
	 * pin or preload starts a load only when the proxy is neither loaded nor loading, and
	 * state.loading marks that this state must end or abort it. Each of retained and pinned
	 * records a step that commit later undoes.
	 */
	public ImageProxyState attachProxy(final ImageJob proxy, int key, boolean preload, boolean pin, FileSource srcFile) {
		ImageProxyState state = stateForKey(key);
		
		if(state == null) {
			state = new ImageProxyState();
			states.put(key, state);
		}
		
		if(proxy != null) {
			state.proxy = proxy;
			synchronized(proxy) {
				if((pin || preload) && ! proxy.isLoaded() && ! proxy.isLoading()) {
					proxy.beginLoading();
					state.loading = true;
				}
				
				if(preload) {
					proxy.retain();
					state.retained = true;
				}
				
				if(pin) {
					proxy.pin();
					state.pinned = true;
				}
				
				if(srcFile != null)
					proxy.beginFileChange();
			}
		}
		
		// The copy is what commit checks to abort the file change begun above.
		if(srcFile != null)
			state.sourceFile = (FileSource) srcFile.copy();
		
		return state;
		
	}
	
	/**
	 * Pins the main image, which also starts its load, without retaining it.
	 */
	public void attachImage(final ImageJob proxy) {
		attachProxy(proxy, 100, false, true, null);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// The lock keeps decoderHandle from changing between the check and the native call.
		synchronized(lock) {
			if(decoderHandle != 0) 
				nativeCancel(decoderHandle);
		}
	}

	@Override
	public boolean didFinish(final boolean success) {
		
		// Success needs both the base result and the passed flag.
		boolean finishedOK = super.didFinish(success) && success;
		
		boolean cancelled = isCancelled();
		// A cancelled operation never reaches the delegate as failed.
		boolean failed = delegate != null && ! finishedOK && ! cancelled;
		boolean succeeded = finishedOK && ! cancelled;
		
		final SparseArray states = this.states;
		final int stateCount = states.size();

		for(int i=0; i<stateCount; i++) {
			final ImageProxyState state = (ImageProxyState) states.valueAt(i);
			
			// Commit runs before linking, so each proxy already holds its new file or preview when
			// linked.
			state.commit(succeeded);
			
			if(state.proxy != null) {
				final int key = states.keyAt(i);
				// keys with bit 0x10000 or 0x40000 are linked to the state of the key without bit 0x10000
				if((key & 0x50000)!=0) {
					// For example key 65536 (0x10000) looks up key 0.
					final ImageProxyState source = (ImageProxyState) states.get(key & ~0x10000);
					if(source != null && source.proxy != null)
						state.proxy.linkSource(source.proxy);
				}
			}
		}

		// Ensures the delegate call below has an error object.
		if(! succeeded && callback != null && callback.error == null)
			callback.error = new OperationError();
		
		if(failed)
			CallbackInvoker.invoke(delegate, delegateMethod, new Object[] {this, callback != null ? callback.error : new OperationError()});
		
		// Notification comes only after every state is committed and linked, so listeners see the
		// final result.
		for(int i=0; i<stateCount; i++) {
			final ImageProxyState state = (ImageProxyState) states.valueAt(i);
			if(state.proxy != null)
				state.proxy.notifyChanged();
		}
		
		return succeeded;
	}
	
	public float getScale() { 
		return scale; 
	}

	/**
	 * Returns null when nothing was attached for the key.
	 */
	public ImageProxyState stateForKey(int key) {
		return (ImageProxyState) states.get(key);
	}
	
	/**
	 * Returns 0 unless the key holds a TimImageProxy that is loaded or whose pending load
	 * completes inside isReady.
	 */
	public int timImageProxyForKey(int key) {
		int timID = 0;
    	ImageProxyState state = stateForKey(key);
    	
    	if(state != null) {
    		if(state.proxy instanceof TimImageProxy) {
    			TimImageProxy tim = (TimImageProxy) state.proxy;
    			if(! tim.needsLoad() || state.isReady(callback))
    				timID = tim.timId;
    		}
    	}
    	
    	return timID;
	}
	
	public void setMaximumSize(BitmapImageProxy source, float width, float height, boolean flipIfPortrait) {
		// Preloading retains the proxy until the state is committed.
		final ImageProxyState state = attachProxy(source, 65536, true, false, null);
		// A width or height of zero or less means no limit and is stored as the same value the
		// state uses by default.
		state.maximumWidth = width <= 0 ? 268435455 : (int) width;
		state.maximumHeight = height <= 0 ? 268435455 : (int) height;
		state.maximumFlipIfPortrait = flipIfPortrait;
	}
	
	@Override
	public void release() {
		final SparseArray states = this.states;
		final int stateCount = states.size();

		for(int i = 0; i<stateCount; i++) 
			((ImageProxyState) states.valueAt(i)).commit(false);
		
		super.release();
	}
	
	private native void nativeCancel(int handle);

	/**
	 * Records what one key's proxy was made to do so commit can accept or undo it exactly once.
	 */
	public static final class ImageProxyState {
		public ImageJob proxy;
		public FileSource sourceFile, targetFile;
		public BitmapHolder preview;
		public float previewScale;
		public int maximumWidth = 268435455, maximumHeight = 268435455;
		public boolean maximumFlipIfPortrait = true;
		boolean retained, pinned, loading, finished;
		
		boolean _setImagePreview(Bitmap image, float scale) {
			preview = new BitmapHolder(image);
			previewScale = scale;
			return true;
		}
		
		/**
		 * Accepting ends this state's own load and hands the proxy the preview (which requires a
		 * BitmapImageProxy) and the target file; rejecting aborts the load unless it already
		 * completed and aborts any file change. Either way retain and pin are undone once and the
		 * state is marked finished so later calls do nothing.
		 */
		public void commit(final boolean accept) {
			
			if(! finished) {
				
				finished = true;
				
				final boolean hasPreview = preview != null;
				final boolean hasOutput = targetFile != null;
				
				if(proxy != null) {
					
					synchronized(proxy) {
						
						if(accept) {
							if(loading)
								proxy.endLoading();
							
							if(hasPreview) 
								((BitmapImageProxy)proxy).setPreview(preview, previewScale);
							
							if(hasOutput) 
								proxy.setFile(targetFile, true);
							
						} else {
							if(loading && ! proxy.isLoaded())
								proxy.abortLoading();
							
							if(sourceFile != null)
								proxy.abortFileChange();
						}
						
						loading = false;
						sourceFile = null;
						
						if(retained) {
							proxy.release();
							retained = false;
						}
						
						if(pinned) {
							proxy.unpin();
							pinned = false;
						}
					}
				
				} else {
					
					// With no proxy, an accepted preview creates a bitmap proxy, or else an output
					// file creates a plain job; with neither, proxy stays null.
					if(accept) { 
						if(hasPreview) 
							proxy = new BitmapImageProxy().initWithPreview(preview, previewScale, null);
						else if(hasOutput) 
							proxy = (ImageJob) new ImageJob().init();

						if(hasOutput) 
							proxy.setFile(targetFile, true);
					}
				}
				
				// A rejected output is dropped from the ImageLoader by its path.
				if(!accept && hasOutput) 
					ImageLoader.getInstance().remove(targetFile.getPath(), (LoadCallback) null);
				
				preview = null;
				targetFile = null;
			}
		}
		
		/**
		 * proxy must be non-null here, since both branches use it.
		 */
		public boolean isReady(LoadCallback callback) {
			boolean ready = true;
			
			if(loading) {
				ready = proxy.load(callback);
			} else {
				synchronized(proxy) {
					ready = proxy.isLoaded();
				}
			}
			
			return ready;
		}

	}

}
