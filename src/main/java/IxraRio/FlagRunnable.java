package IxraRio;

/**
 * Makes things easier running code on completion
 */
public abstract class FlagRunnable implements Runnable
{
    /**
     * Set to true by runCompletion just before it is posted.
     */
    public boolean flag;

    public abstract void onFinished(boolean flag);

    @Override
    public void run()
    {
        onFinished(flag);
    }
}
