package cz.caltara.print.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its item type, the purchase JSON with its
 * signature, and the sku read from that JSON.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getSku() { return mSku; }
}
