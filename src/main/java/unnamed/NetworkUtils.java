/*
 * Reports whether the default network is connected and ranks it into a coarse speed class. The
 * ranking reads the network type and, for mobile, the radio subtype.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * Get the active network info.
	 * 
	 * @param context
	 *            {@link Context}
	 * 
	 * @return active network info
	 */
	private static NetworkInfo getActiveNetworkInfo2(Context context) {

		// Returns null when there is no default network; both callers check for that.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
	}

	/**
	 * Check if there is any network connectivity
	 * 
	 * @param context
	 * @return true if the active network is connected
	 */
	public static boolean isNetworkConnected(Context context) {

		final NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
	
	/**
	 * Returns 0 when offline, -14 for Wi-Fi and fast mobile networks,
	 * -7 for 3G-class and other networks and -3 for 2G-class networks.
	 */
    public static final int getNetworkType(Context context) {

    	// Stays 0 unless a connected network is found below.
    	int result = 0; 
        final NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
        
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            final int type 			  = activeNetworkInfo.getType();
            final int subType 		  = activeNetworkInfo.getSubtype();

            // Wi-Fi gets the same value as the fastest mobile class.
            if (type == ConnectivityManager.TYPE_WIFI) {
            	
            	result = -14;
            			
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
            	
                // Example: mobile with subtype LTE gives -14, EDGE gives -3, and UMTS gives -7.
                // Any subtype not listed here falls to default and gets -7.
                switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                	result = -3;  
                	break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                	result = -7;  
                	break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                	result = -14;
                	break;
                default: 
                	result = -7;  
                	break;
                }
            } else {
            	// Connected networks that are neither Wi-Fi nor mobile are treated like the middle
            	// class.
            	result = -7;
            }
        }

        return result;
    }
}
