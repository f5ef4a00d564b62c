/*
 * Thread factory that gives each thread it creates a numbered name for the drawer counts work.
 */
package unnamed;

import com.brasarex.activity.MessagesActivity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CountsThreadFactory implements ThreadFactory {

    final MessagesActivity activity;

    private final AtomicInteger threadCounter;

    public CountsThreadFactory(final MessagesActivity messagesActivity) { 
        activity = messagesActivity;
        threadCounter = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        // Numbers start at 1, giving MessageDrawerCountsThread #1, then #2. The atomic counter
        // keeps names distinct when threads are created concurrently.
        return new Thread(runnable, "MessageDrawerCountsThread #" + threadCounter.getAndIncrement());
    }
}
