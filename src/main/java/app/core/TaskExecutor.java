/*
 * Shared executor that runs Tasks on a pool of background-priority threads fed by an unbounded
 * queue. schedule sets the owner and calls runTask, which either finishes a cancelled task at once
 * or hands it to the pool. Each finished task posts _didCompleteOperation to the main thread,
 * which removes and starts every task in pending. A task the pool refuses is cancelled and
 * finished the same way as a cancelled one.
 */
package app.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor extends ReflectBase {
   static TaskExecutor instance;
	/**
	 * Found by name and Task parameter; renaming the target method would make this null, and
	 * invoke would then do nothing.
	 */
	public static final Method didCompleteMethod = findMethod(TaskExecutor.class, "_didCompleteOperation", Task.class);
	
	private final int corePoolSize = 2;
	private final int maxPoolSize = 4;
	private final int keepAliveSeconds = 10;
    ArrayList<Task> pending;
	/**
	 * With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when an
	 * offer fails, so in practice at most 2 threads run.
	 */
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger count = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "Thread #" + count.getAndIncrement()) {
        @Override
        public void run() {
          // setThreadPriority applies to the calling thread, so it runs here inside the new
          // thread.
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
          super.run();
        }
      };
    }
  };

  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, threadFactory);

  /**
   * Created on the first call.
   */
  public static TaskExecutor getInstance(){
    	if(instance == null)
    		instance = new TaskExecutor();
    	return instance;
  }
  
  /**
   * Runs on the main thread after each completion and starts every waiting task, whichever task
   * just finished; nothing happens while pending is null.
   */
  public void _didCompleteOperation(Task task){
	  if(pending != null){
		  Iterator<Task> iter = pending.iterator();
		  while(iter.hasNext()){
		     Task pending = iter.next();
		     // Removed through the iterator before the task starts, so the list is not changed
		     // outside the loop.
		     iter.remove();
		     runTask(pending);
		  }
	  }	 
  }
  
  protected void runTask(Task task){
	  if(task.isCancelled()){
	   // Mirrors the end of Task.run without calling onRun; owner is cleared before posting so the
	   // task cannot notify a second time.
	   task.finished = true;	  
	   if(task.completion != null)
		 task.completion.run();
	   task.owner = null;
	   invoke(didCompleteMethod, task, NO);		  
	  }else{
		// Set before the hand-off, so isRunning is already true while the task waits in the queue.
		task.running = true;
		try{
		 executor.execute(task);
		}catch (RejectedExecutionException e){
		  task.running = false;
		  task.cancel();
		  task.finished = true;	  
		  if(task.completion != null)
			 task.completion.run();
		  task.owner = null;
		  invoke(didCompleteMethod, task, NO);
		}
	  }	  
  }
  
  public void schedule(Task task){
	task.owner = this;
	runTask(task);
  }
  
  
}
