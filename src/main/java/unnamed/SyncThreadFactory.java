package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} implementation creating numbered threads
 * for the message threading queue.
 */
public class SyncThreadFactory implements ThreadFactory {
	
	/**
	 * Starts at 1, so the first thread is "BrasarexThreadingQueue #1". Being atomic, concurrent
	 * calls never share a number.
	 */
	private final AtomicInteger threadCounter = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable r) {
		//we number the threads
		//for cleaner debugging
		return new Thread(r, "BrasarexThreadingQueue #"+threadCounter.getAndIncrement());	
	}

}
