/*
 * Runs one purchase attempt. onPreExecute runs on the main thread: it shows a progress dialog that
 * cannot be cancelled and starts a new billing connection, whose BuyTaskCallback sets connected or
 * failed. The background step collects the account emails, fetches the payload from the server and
 * then waits for one of those flags. onPostExecute asks the service for the buy intent and opens
 * the buy screen. The connection is closed at the end whatever the outcome, because the result is
 * handled by BillingHelper.onActivityResult and checked on the server.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.brasarex.R;

class BuyTask extends AsyncTask {

   private final Activity activity;
   private final Inventory inventory;
   private final String sku;
   private final String itemType;
   private ProgressDialog progressDialog = null;
   /**
    * Volatile because the callback writes these flags on the main thread while fetchPayload polls
    * them on the background thread.
    */
   volatile boolean failed = false;
   volatile boolean connected = false;

   BuyTask (Activity a, Inventory i, String sku, String itemType) {
      super();
      this.activity = a;
      this.inventory = i;
      this.sku = sku;
      this.itemType = itemType;
   }

   @Override protected Object doInBackground(Object... params) {
      return fetchPayload((String[])params);
   }

   @Override protected void onPostExecute(Object payload) {
      launchBuyIntent((String)payload);
   }

   @Override protected void onPreExecute() {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setMessage(activity.getString(R.string.purchase_progress_message));
      progressDialog.show();

      BillingHelper.connect(new BuyTaskCallback(this));
   }

   /**
    * Fetch the purchase payload from the server and wait for the billing connection.
    * @param skuIds the SKU product ID
    * @return the payload, or null on failure
    */
   protected String fetchPayload(String... skuIds) {
      Thread.currentThread().setName("PSTask");
      String payload = null;
      try {
         inventory.setAccounts(BillingHelper.getAccountEmails());
         payload = BillingHelper.requestPayload(inventory.getAccounts());
         // Polls every 100 ms until the bind either succeeds or fails. The payload has already
         // been fetched, so the server round trip and the bind overlap.
         while (!connected && !failed) {
            try {Thread.sleep(100);} catch (Exception e) {}
         }
      } catch (Exception e) {
         // An error while collecting emails or fetching the payload leaves payload null, and
         // launchBuyIntent then shows the error toast.
         e.printStackTrace();
      }
      return payload;
   }

   /**
    * Launch the initiate purchase intent using the payload.
    * @param payload the purchase payload
    */
   protected void launchBuyIntent(String payload) {
      progressDialog.dismiss();
      // Both a usable connection and a payload are required; without either, the selection is
      // dropped and an error toast is shown.
      if (connected && payload != null) {
         try {
            final Bundle purchaseIntent = BillingHelper.service.getBuyIntent(
                  3, activity.getPackageName(),
                  sku, itemType, payload);

            final int responseCode = BillingHelper.getResponseCode(purchaseIntent);
            if (responseCode == 0) {
               final PendingIntent pi = purchaseIntent.getParcelable("BUY_INTENT");

               // Request code 6908265 tags the result the activity receives, and the three zeros
               // are the flags mask, flag values and extra flags.
               activity.startIntentSenderForResult(pi.getIntentSender(), 6908265, new Intent(),
                     Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
         } catch (Exception e) {
            e.printStackTrace();
            BillingHelper.selectedSku = null;
            Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
         }
      } else {
         BillingHelper.selectedSku = null;
         Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
      }

      // Runs on every path, including after the buy screen opens, because the rest of the flow
      // uses the server rather than the service.
      BillingHelper.disconnect();
   }

}
