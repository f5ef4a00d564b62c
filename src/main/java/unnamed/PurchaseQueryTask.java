/*
 * Refreshes the license-checker inventory on a background thread. It stores the account emails,
 * restores owned in-app items and subscriptions, and then fetches store details. Restoring comes
 * first because fetchSkuDetails also asks for the SKUs of restored purchases. An exception stops
 * the remaining steps, and the connection is closed either way.
 */
package unnamed;

import com.brasarex.MMApp;

import java.util.Arrays;

class PurchaseQueryTask implements Runnable {

   final BillingSetupCallback owner;

   PurchaseQueryTask(BillingSetupCallback owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      final Inventory licenseChecker = MMApp.getLicenseChecker();
      licenseChecker.setAccounts(BillingHelper.getAccountEmails());
      try {
         BillingHelper.restorePurchases(licenseChecker, "inapp");
         BillingHelper.restorePurchases(licenseChecker, "subs");

         BillingHelper.fetchSkuDetails("inapp", licenseChecker,
            Arrays.asList(new String[] { "com.brasarex.pro" }));
         BillingHelper.fetchSkuDetails("subs", licenseChecker,
            Arrays.asList(new String[] { "com.brasarex.sub" }));
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         BillingHelper.disconnect();
      }
   }
}
