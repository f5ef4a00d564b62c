/*
 * Checks a just-finished purchase with the server before recording it. A progress dialog that
 * cannot be cancelled covers the wait. The background step sends the purchase data, the signature,
 * the selected item's type and the stored account emails to BillingHelper.verifyPurchase. Back on
 * the main thread, a TRUE answer adds the purchase to the license-checker inventory and thanks the
 * user.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brasarex.MMApp;
import com.brasarex.R;

import org.json.JSONException;

class VerifyPurchaseTask extends AsyncTask {

   private final Activity activity;
   private final String purchaseData;
   private final String signature;
   private ProgressDialog progressDialog = null;

   VerifyPurchaseTask(Activity a, String purchaseData, String signature) {
      super();
      this.activity = a;
      this.purchaseData = purchaseData;
      this.signature = signature;
   }

   @Override protected Object doInBackground(Object... params) {
      return verifyPurchase((Void[])params);
   }

   @Override protected void onPostExecute(Object verified) {
      onVerified((Boolean)verified);
   }

   @Override protected void onPreExecute() {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setMessage(activity.getString(R.string.purchase_progress_message));
      progressDialog.show();
   }

   /**
    * Reads selectedSku on the background thread, so it must stay set until this step runs;
    * onActivityResult checks that it is non-null before starting the task.
    */
   protected Boolean verifyPurchase(Void... voids) {
      Thread.currentThread().setName("PVTask");
      return BillingHelper.verifyPurchase(
            BillingHelper.selectedSku.getProductType(), purchaseData, signature,
            MMApp.getLicenseChecker().getAccounts()
      );
   }

   protected void onVerified(Boolean verified) {
      progressDialog.dismiss();
      // Boolean.TRUE.equals treats null as not verified, and a rejected purchase is neither stored
      // nor reported.
      if (Boolean.TRUE.equals(verified)) {
         try {
            // A JSONException from building the purchase is only printed, so nothing is stored and
            // no thank-you toast appears.
            final Purchase p =
                  new Purchase(BillingHelper.selectedSku.getProductType(), purchaseData, signature);
            MMApp.getLicenseChecker().addPurchase(p);
            Toast.makeText(activity, R.string.purchase_thank_you, Toast.LENGTH_LONG).show();
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

}
