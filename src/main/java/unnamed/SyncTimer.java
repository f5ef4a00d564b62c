package unnamed;

import android.util.Log;
import android.util.SparseArray;

/**
 * Logs timing statistics about when a message was asked for and actually
 * received from the server.
 */
public class SyncTimer implements ItemChangeListener {
	
	private SparseArray<Long> fetchStartTimes;

	@Override
	public void onItemChangedById(String uid, int position, int total) {
		// Created on the first start event and sized by that call's total. It is never reset
		// afterwards.
		if(fetchStartTimes == null) {
			fetchStartTimes = new SparseArray<Long>(total);
		}
		fetchStartTimes.put(position, System.currentTimeMillis());
	}

	@Override
	public void onItemChanged(RemoteMessage remoteMessage, int position, int total) {
		try {
			// This throws if no start event has arrived yet, because the array is still null. The
			// catch below ignores that case.
			if(fetchStartTimes.get(position) != null) {
				Log.d("Brasarex", "SYNC: Time to fetch message " + position + " of " + total + " : " + (System.currentTimeMillis() - fetchStartTimes.get(position)) + " ms");
			}
		}
		catch(Exception e) {}
	}

}
