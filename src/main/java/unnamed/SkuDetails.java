/*
 * Describes one item offered in the purchase dialog. It is built either from the service's JSON
 * details or, for the local license entry, from just a product id, title and description. JSON
 * parsing fills missing keys with empty strings and throws JSONException for malformed text.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

   String itemType;
   String json;
   String productId;
   String productType;
   String price;
   String title;
   String description;

   /**
    * Leaves itemType, json, productType and price null.
    */
   public SkuDetails(String productId, String title, String description) {
      this.productId = productId;
      this.title = title;
      this.description = description;
   }

   public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
      this.itemType = itemType;
      json = jsonSkuDetails;
      JSONObject o = new JSONObject(json);
      productId = o.optString("productId");
      productType = o.optString("type");
      price = o.optString("price");
      title = o.optString("title");
      description = o.optString("description");
   }

   public String getProductId() {
      return productId;
   }

   /**
    * The JSON "type" value, which VerifyPurchaseTask uses as the item type.
    */
   public String getProductType() {
      return productType;
   }

   @Override
   public String toString() {
      return "SkuDetails:" + json;
   }
}
