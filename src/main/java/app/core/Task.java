/*
 * Runnable unit of work: run calls onRun unless cancelled, then marks the task finished, runs the
 * completion and posts _didCompleteOperation to its owning TaskExecutor without waiting. cancel
 * only sets a flag, so a task already inside onRun keeps going.
 */
package app.core;

public abstract class Task extends ReflectBase implements Runnable{
	boolean cancelled, finished, running;
	Runnable completion;
	protected TaskExecutor owner;
		
	public void cancel(){
		cancelled = true;
	}

	public void setCompletion(Runnable completion){
		 this.completion = completion;
	}
	
	public boolean isCancelled(){
		return cancelled;
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public void execute(){
	 	 running = true;
		 run();
	}
	
	protected void onRun(){}

	public void run(){
	  if(!isCancelled())
	    onRun();
	  running = false;
	  finished = true;
	  if(completion != null)
		 completion.run();
	  if(owner != null){
	     owner.invoke(TaskExecutor.didCompleteMethod, this, NO);
	     // Cleared so that the owner is notified only once.
	     owner = null;
	  }
	}
}
