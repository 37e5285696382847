/*
 * Base class giving reflection helpers and dispatch to the main thread through the app session's
 * handler. findMethod searches a class and then its superclasses, and invokeMethod calls a Method
 * with all exceptions swallowed. invoke runs a call on the main thread, optionally blocking until
 * it finishes. postDelayed schedules a call with this object as the handler token, so
 * removeCallbacks(this) cancels it. copy makes a new instance through the no-arg constructor.
 */
package app.core;

import android.os.SystemClock;

import app.view.AppSession;

import java.lang.reflect.Method;

public class ReflectBase {
	public static final boolean YES = true, NO = false;

	  /**
	   * Returns null when the call fails or returns void; passing fewer params than the method
	   * takes throws inside the try and also yields null.
	   */
	  public static Object invokeMethod(Object target, Method method, Object...params){
	  	  Object result = null;
	  	  try{
	  	    int argCount = method.getParameterTypes().length;
	  	    if(argCount == 0)
	  	       result = method.invoke(target);
	  	    else if (argCount == 1)
	  	       result = method.invoke(target, params[0]);
	  	    else if (argCount == 2)
	  	       result = method.invoke(target, params[0], params[1]);
	  	    else   
	  	       result = method.invoke(target, params);
	  	  }catch (Exception e) {}
	  	  return result;
	  }
	  
	  /**
	   * getDeclaredMethod also finds non-public methods; past the top class the loop returns null.
	   */
	  public static Method findMethod(Class<?> type, String name, Class<?>...parms){
		  while(true){
			  Method method = null;
			  try{
				 method = type.getDeclaredMethod(name, parms);
			  }catch (Exception e) {
				type = type.getSuperclass();
			 	if(type != null)
			 		continue;
			  }
			  return method;
		  }	
	  }
	  
	  public static Method findMethod(Object target, String name, Class<?>...parms){
		  return findMethod(target.getClass(), name, parms);
	  }
	 
	  public static void invoke(final Object target, final Method method, boolean wait, final Object... args){
	  	  
		 if(method != null){
	      // getInstance is static, so calling it through a null-typed expression does not
	      // dereference null.
	      AppSession session = ((AppSession)null).getInstance();
		  if(session != null){
		   if(wait){
	   	     // On the main thread the call runs directly, since posting and then waiting would
	   	     // block the very thread that must run the post.
	   	     if(Thread.currentThread() == session.mainThread)
	   	    	 invokeMethod(target, method, args);
	   	     else{
	   	    	 // run on the main thread and block until it has finished
	   	    	 final Object lock = new Object();
	   	    	 Runnable operation = new Runnable() {
	   				public final void run() {
	   					invokeMethod(target, method, args);
	   					synchronized (lock) {
	   					  lock.notifyAll();
	   					}
	   				}
	   		 };
	   			
	   			 // Posting while holding the lock means the runnable's notifyAll cannot run until
	   			 // wait has released the lock, so the wakeup is never missed.
	   			 synchronized (lock){
	   			   session.mainHandler.post(operation);
	   			   try{
	   				// An interrupt ends the wait early, and the posted call may still run
	   				// afterwards.
	   				lock.wait();
	   			   } catch (InterruptedException e) {}
	   			 }	   	    	 
	   	     }
		 	}else{
		 	  session.mainHandler.post(new Runnable() {
	            public final void run() {
		           invokeMethod(target, method, args);
		        };
		      }); 
		   }
		  }
		 }
 } 
	  
	 public static void post(Runnable runnable){
		  AppSession session = AppSession.getInstance();
		  if(session != null)
	   	 	session.mainHandler.post(runnable);  
	 }
	 
	 public static void removeCallbacks(Object parm){
	   AppSession.getInstance().mainHandler.removeCallbacksAndMessages(parm);
	 }
	  
     public final Method findMethod(String name, Class<?>...parms){
	    return findMethod(getClass(), name, parms);
	  }
	  
	  public void postDelayed(final Method method, final Object parm, double seconds){
	    if (method != null){
	       AppSession session = ((AppSession)null).getInstance();
		   // The token ReflectBase.this lets removeCallbacks(this) cancel the post; 1.5 seconds
		   // becomes 1500 ms after the current uptime.
		   session.mainHandler.postAtTime(new Runnable() {
	              public final void run() {
	                  invokeMethod(ReflectBase.this,method, parm);
	              }}, ReflectBase.this, SystemClock.uptimeMillis()+(int)(1000.0*seconds));
	    }
	  }

	  /**
	   * The single parm becomes the whole argument list.
	   */
	  public void invoke(Method method, Object parm, boolean wait){
	  	 invoke(this, method, wait, parm);
	  }	  
	  
	    /**
	     * Returns null when the class has no accessible no-arg constructor.
	     */
	    public ReflectBase copy(){
      	  ReflectBase copy = null;
      	  try{
      	     copy = getClass().newInstance();
      	  }catch(IllegalAccessException e){
      	    }catch(InstantiationException e){}
      	  return copy;	    		  		  
	    }	  	
}
