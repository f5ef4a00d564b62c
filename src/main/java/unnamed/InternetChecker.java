/*
 * Answers connectivity questions at two levels. The first is whether the system reports a
 * connected network. The second is whether an HTTP probe to a known endpoint actually gets the
 * expected empty reply. The class also resolves a domain's MX records into host names using
 * dnsjava.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public final class InternetChecker {

    /**
     * Checks if device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network; the null check turns
        // that case into false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks if the device has actual internet access.
     * This method performs a network request and should not be executed in the main thread.
     */
    public static boolean hasInternetAccess(Context context) {

        // The probe runs only when a network is reported, so the offline case returns at once
        // instead of waiting on the 30-second connect timeout.
        if (isNetworkAvailable(context)) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204")
                        .openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(30 * 1000);
                urlc.connect();
                // Success needs both status 204 and an empty body, so a 200 response carrying a
                // page, or a redirect, yields false.
                return (urlc.getResponseCode() == 204 &&
                        urlc.getContentLength() == 0);
            } catch (IOException e) {
                // A connection failure or timeout is logged and falls through to the final false.
                Log.e("Brasarex", "Error checking internet connection", e);
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        } else {
            Log.d("Brasarex", "No network available!");
        }
        return false;
    }
	
    public static String[] lookupMailHosts(String domain) {

        try {
        	if (AppConfig.debug) {
        		Log.d("Brasarex", "Looking up domain: " + domain);
        	}
        	
            // Lookup.run returns null when the query fails or has no answer, which leads to the
            // empty array below.
            Record[] records = new Lookup(domain, Type.MX).run();
            
            if (records != null) {
            	
            	String[] hosts = new String[records.length];
            	int i = 0;
            	
                for (Record mx : records) {
                	// Each record can be cast to MXRecord because only type MX was requested;
                	// hosts keep the order the resolver returned, not MX priority order.
                	hosts[i++] = ((MXRecord) mx).getTarget().toString();
                }

                return hosts;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Any failure or missing answer yields an empty array, never null.
        return new String[0];
    }
}
