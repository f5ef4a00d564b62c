/*
 * Marks a message as read after a delay, but only if the user is still looking at it. It runs on a
 * worker thread and first sleeps for the delay. It then posts a FutureTask to the main looper,
 * which checks the adapter's list and layout manager, and blocks until that check finishes. If the
 * row is still fully visible and still holds the same unread message, it calls toggleMessageFlag
 * with SEEN.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import com.brasarex.service.MessagingService;

class MarkReadRunnable implements Runnable {
    final MessagesAdapter adapter;
    private final int delayMillis;
    private final int position;
    private final MailMessage message;

    MarkReadRunnable(MessagesAdapter adapter, int delayMillis, int position, MailMessage message) {
        this.adapter = adapter;
        this.delayMillis = delayMillis;
        this.position = position;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            if (AppConfig.DEBUG) Log.d("Courier", "Marking read in: " + delayMillis);
            // If the sleep is interrupted, the exception is swallowed and the visibility check
            // simply runs early.
            Thread.sleep(delayMillis);
        } catch (InterruptedException ignored) {
        }
        // The list and layout manager are only read on the main thread.
        FutureTask<MailMessage> check = new FutureTask<MailMessage>(new Callable<MailMessage>() {
            @Override
            public MailMessage call() {
                if (adapter.layoutManager != null && adapter.items.size() > position) {
                    int first = adapter.layoutManager.findFirstCompletelyVisibleItemPosition();
                    int last = adapter.layoutManager.findLastCompletelyVisibleItemPosition();
                    // Only completely visible rows count, so a row that is partly scrolled off is
                    // not marked read.
                    if (first > position || last < position) {
                        if (AppConfig.DEBUG) Log.d("Courier", "Message not visible, not marking read.");
                        return null;
                    }
                    MailMessage currentMsg = adapter.items.get(position).message;
                    // The ids are compared because the list may have shifted during the sleep,
                    // leaving a different message at the stored position.
                    if (!currentMsg.isRead() && currentMsg.getTypedId().equals(message.getTypedId())) {
                        return currentMsg;
                    }
                } else if (AppConfig.DEBUG) {
                    Log.d("Courier", "Message not visible, not marking read.");
                }
                return null;
            }
        });
        new Handler(Looper.getMainLooper()).post(check);
        MailMessage currentMsg;
        try {
            // get() blocks this worker until the main thread has run call(). An interruption
            // abandons the mark, and an exception thrown in call() is rethrown here as a
            // RuntimeException.
            currentMsg = check.get();
        } catch (InterruptedException e) {
            return;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
        if (currentMsg != null) {
            MessagingService.toggleMessageFlag(currentMsg.getTypedId().longValue(), MessageFlag.SEEN);
        }
    }
}
