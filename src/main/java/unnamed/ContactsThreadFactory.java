/*
 * Names each thread it makes "ContactDrawerCountsThread #n", with n counting up from 1 separately
 * for each factory.
 */
package unnamed;

import com.brasarex.activity.ContactsActivity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactsThreadFactory implements ThreadFactory {
    final ContactsActivity activity;
    private final AtomicInteger threadCounter;

    public ContactsThreadFactory(ContactsActivity activity) {
        this.activity = activity;
        this.threadCounter = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement gives each call its own number even when threads are made concurrently:
        // the first thread is #1, the next #2.
        return new Thread(runnable, "ContactDrawerCountsThread #" + threadCounter.getAndIncrement());
    }
}
