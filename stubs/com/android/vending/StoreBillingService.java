// Stand-in for the app store's in-app billing service (Play Store, IInAppBillingService version 3), which cannot be had
// here. It says billing is supported, holds no purchases, answers product details from the data file
// assets/store_products.json and refuses every purchase, so the app stays unpaid. Only test code may hand it purchases
// (through ownedData/ownedSignatures). The host binds it as the service of com.android.vending.
package com.android.vending;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {

    /** Purchase JSON ({"productId":...}) and signature of each owned item, paired by index. */
    protected final ArrayList<String> ownedData = new ArrayList<>();
    protected final ArrayList<String> ownedSignatures = new ArrayList<>();
    private final JSONArray products;

    public StoreBillingService(Context context) {
        try (InputStream in = context.getAssets().open("store_products.json")) {
            products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException("store_products.json", e);
        }
    }

    private JSONObject product(String productId) throws JSONException {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").equals(productId)) return products.getJSONObject(i);
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? 0 : 3;
    }

    @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject p = product(id);
                if (p != null && p.getString("type").equals(type)) details.add(p.toString());
            }
        } catch (JSONException e) {
            return response(6);
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** Every purchase is refused with ITEM_UNAVAILABLE (4). */
    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        return response(4);
    }

    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        try {
            for (int i = 0; i < ownedData.size(); i++) {
                String id = new JSONObject(ownedData.get(i)).getString("productId");
                JSONObject p = product(id);
                if (p != null && p.getString("type").equals(type)) {
                    items.add(id);
                    data.add(ownedData.get(i));
                    signatures.add(ownedSignatures.get(i));
                }
            }
        } catch (JSONException e) {
            return response(6);
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    /**
     * Answers 8 (ITEM_NOT_OWNED) for every token, even one that ownedData holds, while the Play
     * Store consumes an owned purchase and answers 0.
     */
    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    @Override public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String payload) {
        return response(4);
    }

    @Override public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams) {
        return response(4);
    }

    /**
     * Lists only what getPurchases lists, the items owned now, while the Play Store's purchase
     * history also includes consumed and expired purchases.
     */
    @Override public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }
}
