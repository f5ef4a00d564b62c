/*
 * Handles a row tap in the purchase dialog. The chosen SkuDetails is stored in
 * BillingHelper.selectedSku for the later result handling. The license entry is not bought:
 * picking it clears the selection, closes any billing connection and shows a contact message. Any
 * other item starts a BuyTask with its item type and product id.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class SkuClickListener implements DialogInterface.OnClickListener {

   private final ArrayAdapter adapter;
   private final Activity activity;
   private final Inventory inventory;

   SkuClickListener(ArrayAdapter adapter, Activity activity, Inventory inventory) {
      this.adapter = adapter;
      this.activity = activity;
      this.inventory = inventory;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      BillingHelper.selectedSku = (SkuDetails)adapter.getItem(which);
      if ("license".equals(BillingHelper.selectedSku.productId)) {
         BillingHelper.selectedSku = null;
         BillingHelper.disconnect();
         BillingHelper.showLicenseContact(activity);
      } else {
         BillingHelper.startPurchase(activity, inventory,
               BillingHelper.selectedSku.itemType, BillingHelper.selectedSku.getProductId());
      }
   }
}
