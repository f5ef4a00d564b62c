/*
 * Receives the outcome of binding the billing service. On connect it stores the service interface
 * in BillingHelper.service and requires API version 3 support for both in-app and subscription
 * items; it then reports success, or reports failure and unbinds. If the service is later lost,
 * the field is cleared and failure is reported through the same callback.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.brasarex.MMApp;

class BillingServiceConnection implements ServiceConnection {

   private final BillingCallback callback;

   BillingServiceConnection(BillingCallback billingCallback) {
      callback = billingCallback;
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      BillingHelper.service = null;
      callback.onFailure();
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      BillingHelper.service = IInAppBillingService.Stub.asInterface(service);
      final String packageName = MMApp.instance.getPackageName();
      try {
         BillingHelper.supported =
               (BillingHelper.service.isBillingSupported(3, packageName, "inapp") == 0);
         // Both checks must pass, and &= makes one failed item type enough to mark billing
         // unsupported.
         BillingHelper.supported &=
               (BillingHelper.service.isBillingSupported(3, packageName, "subs") == 0);
         if (!BillingHelper.supported) {
            callback.onFailure();
            BillingHelper.disconnect();
         } else {
            callback.onSuccess();
         }
      } catch (RemoteException e) {
         // A remote error during the checks is handled the same way as an unsupported service.
         e.printStackTrace();
         callback.onFailure();
         BillingHelper.disconnect();
      }
   }
}
