/*
 * Holds the latches, session result and start time used to coordinate one sync run; no constructor
 * here sets any of these fields.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

public class SyncHandle {
	
	public CountDownLatch readyLatch;
	public CountDownLatch doneLatch;
	
	public  AsyncResult session;
	
	public long startedAt;

	private SyncHandle() {
	}

	/**
	 * The argument is ignored.
	 */
	public SyncHandle(SyncHandle other) {
		this();
	}
}
