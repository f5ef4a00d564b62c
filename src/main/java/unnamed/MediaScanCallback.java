package unnamed;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/** Logs where the media scanner listed a saved file. */
public class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("Brasarex", "Scanned " + path + " -> " + uri);
    }
}
