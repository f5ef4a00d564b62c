/*
 * Sends a saved crash log to a report server. It reads the app's private crash.log file and posts
 * its contents to an address taken from the default shared preferences. It deletes the file once
 * the server has answered. If the file is missing or empty, or any step before the reply fails,
 * the file is left in place for a later run. Android forbids network calls on the main thread, so
 * this must run on another thread.
 */
package unnamed;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CrashReportUploader implements Runnable {
    final MMApp app;

    public CrashReportUploader(MMApp app) {
        this.app = app;
    }



    @Override
    public void run() {

        try {
            List<String> lines;
            // openFileInput throws when crash.log doesn't exist; the outer catch takes that, so no
            // log means no request.
            try (InputStream in = app.openFileInput("crash.log")) {
                lines = IOUtils.readLines(in, StandardCharsets.UTF_8);
            }
            if (lines != null && !lines.isEmpty()) {
                // data that you want to send

                String data = TextUtils.join("\n", lines);

                // The address is a setting, so a run can point it at this machine.
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(app)
                        .getString("crash_report_url", "https://mailapp.example/mm/app/crash/report"));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 15 seconds, given in milliseconds, so a silent server can't
                // hold the thread without limit.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches (false);

                try {
                    try (OutputStream os = connection.getOutputStream();
                         BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
                        // The whole log is URL-encoded as one body with no field name. For
                        // example, lines "a b" and "c" join with a newline and are sent as
                        // a+b%0Ac.
                        bw.write(URLEncoder.encode(data, "UTF-8"));
                        bw.flush();
                    }

                    // Reading the response code waits for the server's reply. The file is deleted
                    // after any reply, whatever its status.
                    Log.d("Brasarex", "BR Status "+ connection.getResponseCode());
                    app.deleteFile("crash.log");
                } finally {
                    // disconnect runs even if writing or reading fails.
                    connection.disconnect();
                }
            }
        } catch(Exception e) {

        }
    }
}
