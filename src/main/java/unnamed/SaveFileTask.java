/*
 * Copies either an in-memory byte array or a source file to an output file off the UI thread, then
 * reports the outcome with a toast. doInBackground calls writeToFile on the worker thread, and the
 * byte count it returns flows to onPostExecute, which calls showSaveResult on the UI thread. Only
 * a positive count is treated as success, and success also triggers a media scan of the saved
 * file.
 */
package unnamed;

import org.apache.commons.io.IOUtils;
import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brasarex.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

class SaveFileTask extends AsyncTask<Void, Void, Integer> {

        private final File outputFile;
        /**
         * When non-null, these bytes are written and sourceFile is ignored.
         */
        private final byte[] sourceBytes;
        private final File sourceFile;
        private final Activity activity;

        SaveFileTask(File file, byte[] data, File sourceFile, Activity activity) {
            this.outputFile = file;
            this.sourceBytes = data;
            this.sourceFile = sourceFile;
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(Void... parameter) {
            return writeToFile(parameter);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showSaveResult(result);
        }

        protected Integer writeToFile(Void... parameter) {
            Thread.currentThread().setName("SATask");
            // Any existing file is deleted first, and the stream below is opened without append,
            // so old content is never extended.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            int bytesCopied = 0;
            try {
                InputStream input = sourceBytes == null ? new FileInputStream(sourceFile) : new ByteArrayInputStream(sourceBytes);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(outputFile, false);
                    // IOUtils.copy returns the byte count, or -1 for more than Integer.MAX_VALUE
                    // bytes, which showSaveResult treats as a failure just like zero.
                    bytesCopied = IOUtils.copy(input, out);
                } finally {
                    IOUtils.close(input);
                    IOUtils.close(out);
                }
            } catch (Exception ce) {
                ce.printStackTrace();
                bytesCopied = 0;
            }
            return bytesCopied;
        }

        protected void showSaveResult(Integer resultCode) {
            // An empty source copies 0 bytes and is therefore reported as a failure.
            if (resultCode != null && resultCode > 0) {
                Toast.makeText(activity, activity.getString(R.string.attachment_saved, outputFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                MessageDetailFragment.scanMediaFile(activity, outputFile.getAbsolutePath());
            } else {
                Toast.makeText(activity, activity.getString(R.string.attachment_save_failed, outputFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }
        }
    }
