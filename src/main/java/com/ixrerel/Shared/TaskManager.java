/*
 * Keeps the single list of live ObjectTasks, lets callers look them up by class, owner or target,
 * and keeps a ProcessingService running while tasks exist. addTask records itself in the task's
 * manager field, and ObjectTask.didFinish calls removeTask, which stops the service once the list
 * empties after ensureService started it. Iteration returns the live list's own iterator.
 */
package com.ixrerel.Shared;

import android.content.Context;
import android.content.Intent;

import app.core.ReflectBase;
import app.view.AppSession;

import com.ixrerel.picsayfree.ProcessingService;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskManager extends ReflectBase implements Iterable<ObjectTask>
{
	/**
	 * Created in the static initializer; getInstance always returns this same object.
	 */
	final static TaskManager instance;
	
	// variables
	boolean serviceRunning;
	final ArrayList<ObjectTask> tasks = new ArrayList<ObjectTask>( 4 );
	
	static
	{
		instance = new TaskManager();
	}
	
	//------------------------------------------------------------------------------------------------
	public static TaskManager getInstance()
	{
		return instance;
	}
	
	//------------------------------------------------------------------------------------------------
	public ObjectTask findByClass( Class<? extends ObjectTask> cls )
	{
		ObjectTask result = null;
		
		for( ObjectTask task : this )
		{
			if( task.getClass() == cls )
			{
				result = task;
				
				break;
			}
		}
		
		return result;
	}
	
	//------------------------------------------------------------------------------------------------
	public ObjectTask findByClassAndOwner( Class<? extends ObjectTask> cls, Object owner )
	{
		ObjectTask result = null;
		
		for( ObjectTask task : this )
		{
			// The owner is compared by identity with slot 0 and subclasses are accepted, unlike
			// findByClass, which needs the exact class.
			if( ( task.getFirstTarget() == owner ) && cls.isInstance( task ) )
			{
				result = task;
				
				break;
			}
		}
		
		return result;
	}
	
	//------------------------------------------------------------------------------------------------
	public void broadcast( Object result )
	{
		// Removes result as a target from every task; ObjectTask.cancel passes itself so that no
		// task notifies it afterwards.
		for( ObjectTask task : this )
			task.removeTarget( result, null );
	}
	
	//------------------------------------------------------------------------------------------------
	public void removeTask( ObjectTask task )
	{
		tasks.remove( task );
		
		// The service is stopped only if ensureService started it, and errors from the context are
		// ignored.
		if( serviceRunning && ( tasks.size() <= 0 ) )
		{
			serviceRunning = false;
			
			try
			{
				Context context = AppSession.getContext();
				context.stopService( new Intent( context, ProcessingService.class ) );
			}
			catch( Exception err )
			{}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void ensureService()
	{
		// Does nothing while there are no tasks.
		if( tasks.size() > 0 )
		{
			serviceRunning = true;
			
			try
			{
				final Context context = AppSession.getContext();
				context.startService( new Intent( context, ProcessingService.class ) );
			}
			catch( Exception err )
			{
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public ObjectTask findTaskFor( Object result )
	{
		ObjectTask task = null;
		
		for( Iterator<ObjectTask> taskIt = tasks.iterator(); taskIt.hasNext(); )
		{
			final ObjectTask scan = taskIt.next();

			if( scan.isRunningFor( result ) )
			{
				task = scan;
				break;
			}
		}
		
		return task;
	}
	
	//------------------------------------------------------------------------------------------------
	public void addTask( ObjectTask task )
	{
		// The manager field makes adding idempotent: a task already owned by this manager is not
		// added twice.
		if( task.manager != this )
		{
			task.manager = this;
			tasks.add( task );
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public ObjectTask findPendingFor( Object value )
	{
		ObjectTask task = null;
		
		for( Iterator<ObjectTask> taskIt = tasks.iterator(); taskIt.hasNext(); )
		{
			final ObjectTask scan = taskIt.next();
			
			// Finished tasks are skipped and isAttachedTo decides the match; HistorySaver
			// overrides it to compare by equals.
			if( !scan.isFinished() && scan.isAttachedTo( value ) )
			{
				task = scan;
				break;
			}
		}
		
		return task;
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	public Iterator<ObjectTask> iterator()
	{
		return tasks.iterator();
	}
}
