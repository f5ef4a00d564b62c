package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned store item: the purchase JSON the billing service returned, its signature and the product id read from
 * the JSON.
 */
public class Purchase {

   private final String itemType;
   private final String purchaseData;
   private final String signature;
   private final String sku;

   public Purchase(String itemType, String purchaseData, String signature) throws JSONException {
      this.itemType = itemType;
      this.purchaseData = purchaseData;
      this.signature = signature;
      sku = new JSONObject(purchaseData).optString("productId");
   }

   public String getItemType() {
      return itemType;
   }

   public String getPurchaseData() {
      return purchaseData;
   }

   public String getSignature() {
      return signature;
   }

   public String getSku() {
      return sku;
   }
}
