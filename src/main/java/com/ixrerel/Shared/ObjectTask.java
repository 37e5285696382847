/*
 * Base task that ties a background run to the objects it works on and to callbacks waiting for its
 * result. Inputs sit in numbered TaskSlots, with slot 0 as the first target, while the current
 * slot holds the result. Starting a slot enters a Scoped value, listening begins a Batchable one,
 * and didFinish undoes both. Callers register target/method pairs with addTarget; deliverResult or
 * finish queues didFinish once, which notifies those pairs, releases every slot and removes the
 * task from its TaskManager. onRun runs doInBackground and then finishes unless a finish was
 * already queued.
 */
package com.ixrerel.Shared;

import app.core.ErrorInfo;
import app.core.MutableArray;
import app.core.ReflectBase;
import app.core.Task;
import app.core.TaskExecutor;
import com.ixrerel.Shared.Contracts.Batchable;
import com.ixrerel.Shared.Contracts.ModelSource;
import com.ixrerel.Shared.Contracts.Ready;
import com.ixrerel.Shared.Contracts.Scoped;

import com.ixrerel.Shared.Tasks.UriLoadTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class ObjectTask extends Task
{
	/**
	 * Callback for slots waiting on a load, whether through UriLoadTask or through another pending
	 * task.
	 */
	public static Method didLoadObjectMethod = ReflectBase.findMethod( ObjectTask.class, "didLoadObject", new Class[]{ Ready.class, ErrorInfo.class } );
	
	public static Method goMethod = ReflectBase.findMethod( ObjectTask.class, "go", new Class[0] );
	public static final Method didFinishMethod = ReflectBase.findMethod( ObjectTask.class, "didFinish", new Class[0] );
	
	// variables
	protected MutableArray<TaskSlot> slots;
	/**
	 * Holds the result; setTarget, attach and deliverResult replace it.
	 */
	TaskSlot current;
	/**
	 * Flat list of pairs, each a target followed by its Method, so every walk reads two entries
	 * per step.
	 */
	public ArrayList<Object> targets;
	TaskManager manager;
	/**
	 * Set by markFinished so didFinish is queued only once.
	 */
	boolean finishScheduled;
	boolean finished2;
	protected boolean cancelRequested;
	/**
	 * Bit 1 means inactive (see setActive), bit 2 finish when the target list empties, bit 4
	 * cancellable, bit 8 run scheduled.
	 */
	protected int flags;
	/**
	 * Holds the last non-null error passed to setResult, or the cancel error set in didFinish.
	 */
	private final ErrorInfo.ErrorHolder resultHolder = new ErrorInfo.ErrorHolder();
	
	//------------------------------------------------------------------------------------------------
	public static class TaskSlot
	{
		Object value;
		int index;
		/**
		 * Bits: 1 started, 2 listening, 4 active, 8 value hidden from getPublicValue, 0x10
		 * persistent, meaning still waiting for a load.
		 */
		int state;
		
		//------------------------------------------------------------------------------------------------
		protected TaskSlot()
		{
		}
		
		//------------------------------------------------------------------------------------------------
		TaskSlot setValue( Object value )
		{
			this.value = value;
			
			return this;
		}
		
		//------------------------------------------------------------------------------------------------
		public Object getValue()
		{
			return value;
		}
		
		//------------------------------------------------------------------------------------------------
		public void setPersistent( boolean set )
		{
			// Clears, then sets bit 0x10 and leaves the other bits alone.
			state = ( state & ~0x10 ) | ( set ? 0x10 : 0 );
		}
		
		//------------------------------------------------------------------------------------------------
		public void replaceValue( Object newValue )
		{
			value = newValue;
		}
		
		//------------------------------------------------------------------------------------------------
		public boolean isStarted() { return ( state & 0x1 ) != 0; }
		
		//------------------------------------------------------------------------------------------------
		public boolean isPersistent() { return ( state & 0x10 ) != 0; }
		
		//------------------------------------------------------------------------------------------------
		public void start()
		{
			// Starting happens once: a Scoped value is entered a single time until release clears
			// the bit.
			if( ( state & 1 ) != 0 )
				return;
			
			if( value instanceof Scoped )
				( (Scoped)value ).enter();
			
			state |= 1;
		}
		
		//------------------------------------------------------------------------------------------------
		void startListener()
		{
			// Listening begins only for Batchable values and only once, which is why stopListener
			// can cast without checking.
			if( ( ( state & 2 ) == 0 ) && ( value instanceof Batchable ) )
			{
				( (Batchable)value ).begin();
				
				state |= 2;
			}
		}
		
		//------------------------------------------------------------------------------------------------
		void stopListener()
		{
			if( ( state & 2 ) != 0 )
			{
				// The bit is cleared before end() so a nested call cannot end the value twice.
				state &= ~2;
				
				( (Batchable)value ).end();
			}
		}
		
		//------------------------------------------------------------------------------------------------
		void markActive()
		{
			state |= 4;
		}
		
		//------------------------------------------------------------------------------------------------
		void clearActive()
		{
			if( ( state & 4 ) != 0 )
				state &= ~4;
		}
		
		//------------------------------------------------------------------------------------------------
		void release()
		{
			// Release order: stop listening, clear active, then exit the Scoped value only if it
			// had been started.
			stopListener();
			clearActive();
			
			if( ( state & 1 ) != 0 )
			{
				state &= ~1;
				
				if( value instanceof Scoped )
					( (Scoped)value ).exit();
			}
		}
		
		//------------------------------------------------------------------------------------------------
		Object getPublicValue()
		{
			// Bit 8 is set by deliverResult(null), so a failed task reports null while current
			// keeps its value.
			return ( ( state & 8 ) != 0 ) ? null : value;
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public TaskSlot addSlot( Object value, int index )
	{
		final TaskSlot slot;
		
		if( slots == null )
			slots = new MutableArray<TaskSlot>( 1 );
		
		// Always appends, so duplicate indexes can exist and findSlot returns the earliest one.
		slot = new TaskSlot().setValue( value );
		slot.index = index;
		slots.add( slot );
		
		return slot;
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	public void cancel()
	{
		boolean valid = true;
		
		// For a cancellable task, the cancel is dropped when tryCancel has already recorded a
		// request.
		if( ( flags & 4 ) != 0 )
		{
			synchronized( this )
			{
				if( cancelRequested )
					valid = false;
			}
		}
		
		if( valid )
		{
			// Broadcasting removes this task as a target from every managed task.
			if( manager != null )
				manager.broadcast( this );
			
			// While a scheduled run is in progress, finish is wrapped in a Runnable handed to
			// attach instead of being called directly.
			if( ( ( flags & 8 ) != 0 ) && isRunning() )
			{
				attach( new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				} );
			}
			else
				finish();
			
			super.cancel();
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void setResult( final ErrorInfo fail )
	{
		// A null failure is ignored, so an earlier error is kept.
		if( fail != null )
			resultHolder.error = fail;
	}
	
	//------------------------------------------------------------------------------------------------
	public void loadSlot( final Ready value, int index )
	{
		// Reuses the slot at this index if present. A ready value starts at once; otherwise the
		// slot is marked persistent and the task waits on didLoadObject, from a UriLoadTask for a
		// ModelSource or from an unfinished task already attached to the value; if neither exists,
		// nothing is registered.
		TaskSlot doc = findSlot( index );
		
		if( doc == null )
			doc = addSlot( value, index );
		
		if( value.isReady() )
			doc.start();
		else
		{
			doc.setPersistent( true );
			
			if( value instanceof ModelSource )
			{
				final ModelSource uri = (ModelSource)value;
				
				UriLoadTask.start( uri, uri.getModel(), this, didLoadObjectMethod );
			}
			else
			{
				final ObjectTask pendingTask = TaskManager.getInstance().findPendingFor( value );
				
				if( pendingTask != null )
					pendingTask.addTarget( this, didLoadObjectMethod );
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void runSlot( Object value, int index, boolean listen )
	{
		// Always adds a new slot, then starts it, optionally listens and marks it active, as
		// setTarget does for current.
		final TaskSlot slot = addSlot( value, index );
		slot.start();
		
		if( listen )
			slot.startListener();
		
		slot.markActive();
	}
	
	//------------------------------------------------------------------------------------------------
	public void notifyTargets( Object owner, Object value, final ErrorInfo fail )
	{
		if( targets != null )
		{
			// Reads target then method on each pass, relying on the pair layout.
			for( Iterator<Object> scanTarget = targets.iterator(); scanTarget.hasNext(); )
			{
				final Object target = scanTarget.next();
				Method scanMethod = (Method)scanTarget.next();
				
				invokeTarget( scanMethod, target, value, owner, fail );
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void invokeTarget( final Method scanMethod, final Object target, Object result, Object owner, final ErrorInfo fail )
	{
		// Arguments are passed in the order result, error, owner.
		ReflectBase.invokeMethod( target, scanMethod, new Object[]{ result, fail, owner } );
	}

	//------------------------------------------------------------------------------------------------
	public void addTarget( Object target, Method method )
	{
		// Ignored for a null target or a finished task; a pair with the same target object and an
		// equal method is not added twice.
		if( ( target != null ) && !isFinished() )
		{
			if( targets != null )
			{
				boolean exists = false;
				ArrayList<Object> temp = targets;
				
				// The index advances twice per pass, once inside get and once in the loop header:
				// with four entries it reads 0,1 and then 2,3.
				for( int scanTarget = 0, scanTargetCount = temp.size(); scanTarget < scanTargetCount; scanTarget++ )
				{
					Object temp2 = temp.get( scanTarget++ );
					Object temp3 = temp.get( scanTarget );
					
					if( ( temp2 == target ) && method.equals( temp3 ) )
					{
						exists = true;
						
						break;
					}
				}
				
				if( !exists )
				{
					targets.add( target );
					targets.add( method );
				}
			}
			else
			{
				targets = new ArrayList<Object>( 2 );
				targets.add( target );
				targets.add( method );
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	protected void setTarget( Object value, boolean listen )
	{
		// The previous current slot is released first, stopping and exiting its value.
		if( current != null )
			current.release();
		
		current = new TaskSlot().setValue( value );
		current.start();
		
		if( listen )
			current.startListener();
		
		current.markActive();
	}
	
	//------------------------------------------------------------------------------------------------
	public void setActive( boolean active )
	{
		// Bit 1 set means inactive; a cancelled inactive task skips notifying targets in
		// didFinish.
		flags = ( flags & ~1 ) | ( active ? 0 : 1 );
	}
	
	//------------------------------------------------------------------------------------------------
	public boolean isAttachedTo( Object target )
	{
		// Only an active current slot matches; a Ready target must be the same object, while other
		// targets may also match by equals.
		if( ( current != null ) && ( ( current.state & 4 ) != 0 ) && ( ( target == current.value ) || ( !( target instanceof Ready ) && target.equals( current.value ) ) ) )
			return true;
		else
			return false;
	}
	
	//------------------------------------------------------------------------------------------------
	public TaskSlot findSlot( int index )
	{
		if( slots != null )
		{
			for( TaskSlot doc : slots )
			{
				if( doc.index == index )
					return doc;
			}
		}
		
		return null;
	}
	
	//------------------------------------------------------------------------------------------------
	public ObjectTask attach( Object value )
	{
		setTarget( value, true );
		
		return this;
	}
	
	//------------------------------------------------------------------------------------------------
	public void addSlotValue( Object value, int index )
	{
		addSlot( value, index );
	}
	
	//------------------------------------------------------------------------------------------------
	public void ensureSlot( Object value, int index, boolean start )
	{
		TaskSlot slot = findSlot( index );
		
		if( slot == null )
			slot = addSlot( value, index );
		
		if( start )
			slot.start();
	}
	
	//------------------------------------------------------------------------------------------------
	public void removeTarget( Object target, Method method )
	{
		if( ( targets != null ) && !isFinished() )
		{
			if( method != null )
			{
				// With a method, only the first matching pair is removed; both removals use the
				// same index because the method shifts into it after the first.
				int slot = -1;
				ArrayList<Object> temp = targets;
				
				for( int scanTarget = 0, scanTargetCount = temp.size(); scanTarget < scanTargetCount; scanTarget++ )
				{
					Object temp2 = temp.get( scanTarget++ );
					Object temp3 = temp.get( scanTarget );
					
					if( ( temp2 == target ) && method.equals( temp3 ) )
					{
						slot = scanTarget - 1;
						
						break;
					}
				}
				
				if( slot >= 0 )
				{
					temp.remove( slot );
					temp.remove( slot );
				}
			}
			else
			{
				// Without a method, every pair whose target is this object is removed, skipping
				// over its method each time.
				for( Iterator<Object> scanTarget = targets.iterator(); scanTarget.hasNext(); )
				{
					if( scanTarget.next() == target )
					{
						scanTarget.remove();
						scanTarget.next();
						scanTarget.remove();
					}
					else
						scanTarget.next();
				}
			}
			
			// An emptied list becomes null, and with finish-when-empty set the task cancels
			// itself.
			if( targets.size() == 0 )
			{
				targets = null;
				
				if( ( flags & 2 ) != 0 )
					cancel();
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public final void attachTarget( Object value, boolean start )
	{
		// Slot 0 is the slot getFirstTarget reads.
		ensureSlot( value, 0, start );
	}
	
	//------------------------------------------------------------------------------------------------
	public void setFinishWhenEmpty( boolean set )
	{
		flags = ( flags & ~2 ) | ( set ? 2 : 0 );
	}
	
	//------------------------------------------------------------------------------------------------
	public Object getSlotValue( int type )
	{
		TaskSlot doc = findSlot( type );
		
		return ( doc != null ) ? doc.value : null;
	}
	
	//------------------------------------------------------------------------------------------------
	public void setCancellable( boolean cancellable )
	{
		flags = ( flags & ~4 ) | ( cancellable ? 4 : 0 );
	}
	
	//------------------------------------------------------------------------------------------------
	public boolean isRunningFor( Object target )
	{
		// Slots are checked first and the first slot holding the target decides; current counts
		// only when no slot holds it.
		boolean running = false;
		
		if( slots != null )
		{
			for( TaskSlot doc : slots )
			{
				if( doc.value == target )
					return ( doc.state & 1 ) != 0;
			}
		}
		
		if( ( current != null ) && ( current.value == target ) )
			running = ( current.state & 1 ) != 0;
		
		return running;
	}
	
	//------------------------------------------------------------------------------------------------
	protected void finishIfLoaded( Object result )
	{
		// The slot holding result stops being persistent and starts; any other persistent slot
		// that is not ready blocks the run. With two waiting slots, the first load clears only its
		// own slot and the second load schedules the run.
		boolean ready = true;
		
		if( slots != null )
		{
			for( TaskSlot scanTarget : slots )
			{
				if( ( result != null ) && ( scanTarget.getValue() == result ) )
				{
					scanTarget.setPersistent( false );
					scanTarget.start();
				}
				else
				{
					if( scanTarget.isPersistent() && !( (Ready)scanTarget.getValue() ).isReady() )
						ready = false;
				}
			}
		}
		
		if( ready )
			scheduleRun();
	}
	
	//------------------------------------------------------------------------------------------------
	public void startSlot( int index )
	{
		TaskSlot slot = findSlot( index );
		
		if( slot != null )
			slot.start();
	}
	
	//------------------------------------------------------------------------------------------------
	public void deliverResult( Object result )
	{
		// A non-null result fills an empty current slot and unhides it, or releases a different
		// current value and replaces it; the same object is left as is. A null result only hides
		// current. Either way didFinish is queued.
		if( result != null )
		{
			if( current != null )
			{
				if( current.value != result )
				{
					if( current.value == null )
					{
						current.value = result;
						current.state &= ~8;
					}
					else
					{
						current.release();
						current = new TaskSlot().setValue( result );
						current.start();
					}
				}
			}
			else
			{
				current = new TaskSlot().setValue( result );
				current.start();
			}
		}
		else
		{
			if( current != null )
				current.state |= 8;
		}
		
		markFinished();
	}
	
	//------------------------------------------------------------------------------------------------
	protected void sendToTargets( Object result )
	{
		Method syncMethod = ReflectBase.findMethod( ObjectTask.class, "notifyTargets", new Class[]{ Object.class, Object.class, ErrorInfo.class } );
		
		// notifyTargets runs deferred, with the first target passed as the owner.
		ReflectBase.invoke( this, syncMethod, false, new Object[]{ getFirstTarget(), result, null } );
	}
	
	//------------------------------------------------------------------------------------------------
	public void doInBackground()
	{}
	
	//------------------------------------------------------------------------------------------------
	public void go()
	{
		scheduleRun();
	}
	
	//------------------------------------------------------------------------------------------------
	public boolean isFinished()
	{
		return finished2;
	}
	
	//------------------------------------------------------------------------------------------------
	protected void onPrepare()
	{}
	
	//------------------------------------------------------------------------------------------------
	protected void onCleanup()
	{}
	
	//------------------------------------------------------------------------------------------------
	public Object getResult()
	{
		return ( current != null ) ? current.value : null;
	}
	
	//------------------------------------------------------------------------------------------------
	public Object getResultValue()
	{
		return ( current != null ) ? current.getPublicValue() : null;
	}
	
	//------------------------------------------------------------------------------------------------
	public void startFirst()
	{
		startSlot( 0 );
	}
	
	//------------------------------------------------------------------------------------------------
	public boolean isFirstRunning()
	{
		TaskSlot slot = findSlot( 0 );
		
		return ( slot != null ) && ( ( slot.state & 1 ) != 0 );
	}
	
	//------------------------------------------------------------------------------------------------
	public Object getFirstTarget()
	{
		TaskSlot slot = findSlot( 0 );
		
		return ( slot != null ) ? slot.value : null;
	}
	
	//------------------------------------------------------------------------------------------------
	protected void markFinished()
	{
		// Only the first call queues didFinish through ReflectBase.invoke with false, the same
		// mode sendToTargets uses; later calls do nothing.
		if( !finishScheduled )
		{
			finishScheduled = true;
			
			ReflectBase.invoke( this, didFinishMethod, false, new Object[0] );
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void finish()
	{
		markFinished();
	}
	
	//------------------------------------------------------------------------------------------------
	protected boolean tryCancel()
	{
		boolean cancelled = false;
		
		// Under the task lock the request is recorded whenever the task is not yet cancelled, and
		// cancel checks that record later.
		synchronized( this )
		{
			if( !isCancelled() )
				cancelled = true;
			
			if( cancelled )
				cancelRequested = true;
		}
		
		return cancelled;
	}
	
	//------------------------------------------------------------------------------------------------
	TaskExecutor getScheduler()
	{
		return TaskExecutor.getInstance();
	}
	
	//------------------------------------------------------------------------------------------------
	public void scheduleRun()
	{
		// Bit 8 makes didLoadObject ignore later loads and makes cancel defer its finish while
		// running.
		flags |= 8;
		getScheduler().schedule( this );
	}
	
	//------------------------------------------------------------------------------------------------
	protected ErrorInfo getStoredResult()
	{
		return resultHolder.error;
	}
	
	//------------------------------------------------------------------------------------------------
	protected boolean isFinishScheduled()
	{
		return finishScheduled;
	}
	
	//------------------------------------------------------------------------------------------------
	public void didFinish()
	{
		// Marked finished first, so addTarget and removeTarget are ignored from here on.
		finished2 = true;
		
		final boolean wasCancelled = isCancelled();
		final Object fromObject = getFirstTarget();
		ErrorInfo fail = resultHolder.error;
		
		// A cancel with no stored error gets a default ErrorInfo, so targets see a failure.
		if( wasCancelled && ( fail == null ) )
			fail = ( resultHolder.error = new ErrorInfo( 0, 1 ) );
		
		// stop listening
		if( slots != null )
		{
			for( TaskSlot slot : slots )
				slot.stopListener();
		}
		
		if( current != null )
			current.stopListener();
		
		// send back result to all interested parties
		Object result = getResultValue();
		
		// Targets are skipped only when the task was cancelled while marked inactive.
		if( !wasCancelled || ( ( flags & 1 ) == 0 ) )
			notifyTargets( fromObject, result, fail );
		
		targets = null;
		
		// release all slots
		if( slots != null )
		{
			for( TaskSlot obj : slots )
				obj.release();
		}
		
		if( current != null )
			current.release();
		
		// remove the task from the manager
		if( manager != null )
		{
			manager.removeTask( this );
			manager = null;
		}
		
		onCleanup();
	}
	
	//------------------------------------------------------------------------------------------------
	public void didLoadObject( Ready data, ErrorInfo err )
	{
		// Ignored once a run has been scheduled.
		if( ( flags & 8 ) == 0 )
		{
			if( data != null )
			{
				// A Binding is replaced by its view, both in the slots and for the readiness check
				// below.
				if( data instanceof Binding )
				{
					Ready newData = ( (Binding)data ).view;
					
					if( slots != null )
					{
						for( TaskSlot obj : slots )
						{
							if( obj.getValue() == data )
								obj.replaceValue( newData );
						}
					}
					
					data = newData;
				}
				
				if( data.isReady() )
				{
					finishIfLoaded( data );
					
					return;
				}
			}
			
			// A null or not-ready object ends the task with the given error.
			setResult( err );
			finish();
		}
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onRun()
	{
		doInBackground();
		
		// finish now unless a finish was already scheduled
		if( !finishScheduled )
			finish();
	}
}
