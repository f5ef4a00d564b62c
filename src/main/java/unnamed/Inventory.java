/*
 * Holds what the billing code knows: store item details by product id, owned purchases by SKU, and
 * the comma-joined account emails sent with server requests. Adding an entry whose key is already
 * present replaces the older one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

   Map<String, SkuDetails> skuDetails = new HashMap<>();
   /**
    * Purchases are keyed by their product id (SKU), which getPurchase looks up.
    */
   Map<String, Purchase> purchases = new HashMap<>();

   private String accounts;

   public Purchase getPurchase(String sku) {
      return purchases.get(sku);
   }

   /**
    * Lists the SKUs of owned purchases of one item type, which fetchSkuDetails includes in its
    * query.
    */
   List<String> getSkusByType(String itemType) {
      List<String> skus = new ArrayList<>();
      for (Purchase purchase : purchases.values()) {
         if (purchase.getItemType().equals(itemType)) {
            skus.add(purchase.getSku());
         }
      }
      return skus;
   }

   /**
    * Returns a new list, so callers can change it without touching the map.
    */
   public List<SkuDetails> getSkuDetails() {
      return new ArrayList<>(skuDetails.values());
   }

   void addSkuDetails(SkuDetails detail) {
      skuDetails.put(detail.getProductId(), detail);
   }

   void addPurchase(Purchase purchase) {
      purchases.put(purchase.getSku(), purchase);
   }

   public String getAccounts() {
      return accounts;
   }

   public void setAccounts(String accounts) {
      this.accounts = accounts;
   }
}
