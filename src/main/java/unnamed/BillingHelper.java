/*
 * Drives in-app billing through the Play billing service and a purchase server. connect binds the
 * service, and BillingServiceConnection fills the shared static service and supported fields
 * before reporting back through a BillingCallback; disconnect unbinds and clears them. With a
 * connection, restorePurchases and fetchSkuDetails fill an Inventory. A purchase runs from
 * showPurchaseDialog through SkuClickListener and BuyTask to the buy screen, whose result comes
 * back to onActivityResult and is then checked by VerifyPurchaseTask. The server supplies the
 * purchase payload and verifies purchases, and the account emails from getAccountEmails travel
 * with each server request.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;

public final class BillingHelper {

   /**
    * Set when the user picks an item, and read after the buy screen returns by both
    * onActivityResult and VerifyPurchaseTask. It is cleared on a failed buy attempt or when the
    * license entry is picked.
    */
   static SkuDetails selectedSku;
   /**
    * Non-null only between a successful bind and the next disconnect or service loss; the methods
    * that call it need a connection first.
    */
   static IInAppBillingService service;
   /**
    * True only when the service accepted API version 3 for both in-app and subscription items.
    */
   static boolean supported = false;

   /**
    * The connection bound by the latest connect call, which disconnect unbinds.
    */
   private static ServiceConnection connection;
   private static final RestClient restClient = new RestClient();

   static {
      // Registered in the static initializer, so the JSON converter is present before any request
      // is sent.
      restClient.getMessageConverters().add(new JsonConverter());
   }

   /** The billing server's base URL is a setting, so a run can point it at this machine. */
   static String billingUrl() {
      return PreferenceManager.getDefaultSharedPreferences(MMApp.instance)
            .getString("billing_url", "https://billing.example/mm/app/purchase");
   }

   /**
    * Asks the server for the developer payload that BuyTask passes to getBuyIntent, sending the
    * comma-joined account emails with it.
    */
   static String requestPayload(String accounts) {
      return restClient.getForObject(billingUrl() + "/payload?accounts={accounts}",
            String.class, accounts);
   }

   /**
    * The response body must read true, in any letter case, for the result to be TRUE; any other
    * text, or a null body, gives FALSE.
    */
   static Boolean verifyPurchase(String type, String purchaseData, String signature, String accounts) {
      return Boolean.valueOf(restClient.getForObject(
            billingUrl() + "/verify?itemType={type}&purchaseData={data}&signature={sig}&accounts={accounts}",
            String.class, type, purchaseData, signature, accounts));
   }

   /**
    * Binding completes asynchronously, and BillingServiceConnection calls the callback later. The
    * exception is when no service answers the bind intent: then onFailure runs before this method
    * returns.
    */
   static void connect(BillingCallback callback) {
      connection = new BillingServiceConnection(callback);

      // The explicit package limits the bind to the Play Store's billing service.
      final Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      i.setPackage("com.android.vending");
      final List<ResolveInfo> resolveInfoList =
            MMApp.instance.getPackageManager().queryIntentServices(i, 0);

      if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
         MMApp.instance.bindService(i, connection, Context.BIND_AUTO_CREATE);
      } else {
         callback.onFailure();
         disconnect();
      }
   }

   /**
    * Unbind errors, such as unbinding a connection that is no longer bound, are swallowed, so this
    * can run after a failed or finished bind. A second call finds connection null and only clears
    * the fields.
    */
   static final void disconnect() {
      if (connection != null) {
         try {
            MMApp.instance.unbindService(connection);
         } catch (Exception e) {
            // noop
         }
      }
      service = null;
      connection = null;
   }

   /**
    * On a working connection, BillingSetupCallback starts the background PurchaseQueryTask, which
    * fills the license-checker inventory.
    */
   public static final void init(MMApp app) {
      connect(new BillingSetupCallback(app));
   }

   public final static void showPurchaseDialog(Activity activity) {
      final Inventory inventory = MMApp.getLicenseChecker();
      final ArrayAdapter<SkuDetails> skuAdapter =
            new SkuAdapter(activity, android.R.layout.select_dialog_singlechoice, activity);
      // The license entry is added after the store items, so it is always the last row.
      skuAdapter.addAll(inventory.getSkuDetails());
      skuAdapter.add(new SkuDetails("license", activity.getString(R.string.purchase_license_title),
         activity.getString(R.string.purchase_license_desc)));
      final AlertDialog.Builder b = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.purchase_dialog_title))
            .setNegativeButton(android.R.string.cancel, null);

      // With no store items the dialog shows only a message and a cancel button, so the license
      // entry is not offered either.
      if (inventory.getSkuDetails().isEmpty()) {
         b.setMessage(activity.getString(R.string.purchase_dialog_empty));
      } else {
         final SkuClickListener listener = new SkuClickListener(skuAdapter, activity, inventory);
         b.setAdapter(skuAdapter, listener);
      }
      b.show();
   }

   static void startPurchase(Activity activity, Inventory inventory, String itemType, String productId) {
      final BuyTask task = new BuyTask(activity, inventory, productId, itemType);
      // execute must be called on the main thread; onPreExecute then shows the progress dialog and
      // starts binding before the background step begins.
      task.execute(new String[] { productId });
   }

   static final void showLicenseContact(Activity a) {
      Toast.makeText(a, a.getString(R.string.purchase_license_contact), Toast.LENGTH_LONG).show();
   }

   public final static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // A cancelled buy screen returns no data.
      if (data == null) {
         Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
         return;
      }
      final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      final int responseCode = getResponseCode(data);
      // Success needs both RESULT_OK and response code 0, and an intent without RESPONSE_CODE
      // counts as 0.
      if (resultCode == Activity.RESULT_OK && responseCode == 0) {
         // selectedSku is required because VerifyPurchaseTask takes the item type from it.
         if (purchaseData == null || signature == null || selectedSku == null) {
            Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
         } else {
            final VerifyPurchaseTask task = new VerifyPurchaseTask(activity, purchaseData, signature);
            task.execute(new Void[0]);
         }
      } else {
         Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Returns 0 when every owned item was read and verified. Otherwise it returns the service's
    * nonzero code, or 6 when a page lacks one of the three lists or any purchase fails server
    * verification.
    */
   static final int restorePurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
      int response = 0;
      String continuationToken = null;
      boolean verifyFailed = false;
      do {
         // Each call returns one page: a null token asks for the first page, and the token a page
         // returns asks for the next.
         final Bundle ownedItems = service.getPurchases(3, MMApp.instance.getPackageName(), itemType, continuationToken);
         response = getResponseCode(ownedItems);
         if (response == 0) {
            if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") &&
                  ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") &&
                  ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
               final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
               final ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
               // The data and signature lists are read in step by index, so they must be the same
               // length. A purchase the server rejects is left out of the inventory, but the rest
               // are still added.
               for (int i = 0; i < purchaseDataList.size(); i++) {
                  final String purchaseData = purchaseDataList.get(i);
                  final String signature = signatureList.get(i);
                  if (verifyPurchase(itemType, purchaseData, signature, inventory.getAccounts())) {
                     final Purchase purchase = new Purchase(itemType, purchaseData, signature);
                     inventory.addPurchase(purchase);
                  } else {
                     verifyFailed = true;
                  }
               }
               // A missing or empty token ends the loop. For example, if page one returns token t
               // and page two returns none, two calls are made.
               continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } else {
               response = 6;
            }
         }
      } while (!TextUtils.isEmpty(continuationToken) && response == 0);
      // A service error code takes precedence over a failed verification
      if (verifyFailed && response == 0) {
         response = 6;
      }
      return response;
   }

   /**
    * Asks the service for details of the SKUs already owned of this type plus the extra ones, and
    * adds each result to the inventory. Returns 0 on success, including when there is nothing to
    * ask for; otherwise it returns the service's code or 6.
    */
   static final int fetchSkuDetails(String itemType, Inventory inventory, List<String> additionalSkuList) throws RemoteException, JSONException {
      int responseCode = 0;
      ArrayList<String> skuList = new ArrayList<>();
      skuList.addAll(inventory.getSkusByType(itemType));
      if (additionalSkuList != null) {
         for (String sku : additionalSkuList) {
            // Duplicates are dropped: if com.brasarex.pro is owned and also passed as an extra, it
            // is still sent once.
            if (!skuList.contains(sku)) {
               skuList.add(sku);
            }
         }
      }
      // An empty list skips the service call and leaves responseCode at 0.
      if (skuList.size() != 0) {
         final Bundle querySkus = new Bundle();
         querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
         final Bundle skuDetails = service.getSkuDetails(3, MMApp.instance.getPackageName(), itemType, querySkus);

         if (skuDetails.containsKey("DETAILS_LIST")) {
            final ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String details : detailsList) {
               final SkuDetails skuDetail = new SkuDetails(itemType, details);
               inventory.addSkuDetails(skuDetail);
            }
            responseCode = 0;
         } else {
            responseCode = getResponseCode(skuDetails);
            // A success code without DETAILS_LIST is reported as error 6.
            if (responseCode == 0) {
               responseCode = 6;
            }
         }
      }
      return responseCode;
   }

   /**
    * A missing code means success (0). An Integer or Long is returned as an int, and any other
    * type gives 6.
    */
   static int getResponseCode(Bundle bundle) {
      final Object respCode = bundle.get("RESPONSE_CODE");
      if (respCode == null) {
         return 0;
      } else if (respCode instanceof Integer) {
         return ((Integer) respCode).intValue();
      } else if (respCode instanceof Long) {
         // The cast narrows a Long value, keeping only its low 32 bits.
         return (int) ((Long) respCode).longValue();
      } else {
         return 6;
      }
   }

   /**
    * Uses the same mapping as the Bundle overload, reading the code from the result intent's
    * extras.
    */
   private static final int getResponseCode(Intent data) {
      final Bundle extras = data.getExtras();

      final Object respCode = extras.get("RESPONSE_CODE");
      if (respCode == null) {
         return 0;
      } else if (respCode instanceof Integer) {
         return (int) ((Integer) respCode).intValue();
      } else if (respCode instanceof Long) {
         return (int) ((Long) respCode).longValue();
      } else {
         return 6;
      }
   }

   /**
    * Gathers addresses from three sources into one set, so each address appears once. The sources
    * are device accounts whose name is an email address, every identity of the app's own accounts,
    * and the email rows of the device owner's profile contact.
    */
   static final String getAccountEmails() {
      final Set<String> emails = new HashSet<>();
      final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
      final AccountManager accounts = AccountManager.get(MMApp.instance);

      for (Account account : accounts.getAccounts()) {
         if (emailPattern.matcher(account.name).matches()) {
            emails.add(account.name);
         }
      }

      final List<Account2> accountList = MMApp.instance.getAccountList();
      for (Account2 account : accountList) {
         for (Identity id : account.getIdentities()) {
            emails.add(id.getEmail());
         }
      }

      final ContentResolver cr = MMApp.instance.getContentResolver();
      final String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY
      };
      // The query sorts primary addresses first, but the set does not keep insertion order, so the
      // joined string follows HashSet iteration order.
      final Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY), projection,
            ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?", new String[] {
                  ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            },
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

      if (c.moveToFirst()) {
         do {
            emails.add(c.getString(0));
         } while (c.moveToNext());
      }
      c.close();

      // An empty set gives an empty string.
      return TextUtils.join(",", emails);
   }
}
