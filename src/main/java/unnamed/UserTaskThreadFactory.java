/*
 * Creates threads named "UserTask #" plus a counter starting at 1. AtomicInteger keeps names
 * distinct across concurrent calls.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class UserTaskThreadFactory implements ThreadFactory {
    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "UserTask #" + mCount.getAndIncrement());
    }
}
