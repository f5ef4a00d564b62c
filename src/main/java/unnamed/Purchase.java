package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned store item: its type and the product id read from the purchase JSON the billing service returned.
 */
public class Purchase {

   private final String itemType;
   private final String sku;

   public Purchase(String itemType, String purchaseData, String signature) throws JSONException {
      this.itemType = itemType;
      sku = new JSONObject(purchaseData).optString("productId");
   }

   public String getItemType() {
      return itemType;
   }

   public String getSku() {
      return sku;
   }
}
