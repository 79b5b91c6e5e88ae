/*
 * Stand-in for the Play billing service (version 3): it answers as that service does for a user
 * who has not paid. getSkuDetails gives details for each SKU asked; getPurchases lists nothing;
 * the buy flow ends cancelled (RESULT_CANCELED, RESPONSE_CODE 1). Only a test's own call to
 * recordPurchase makes a purchase: after it getPurchases lists it and the buy flow ends RESULT_OK
 * with INAPP_PURCHASE_DATA.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub {
    public static final String BUY_ACTION = "standin.billing.BUY";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    /** Purchase data by SKU. */
    private static final Map<String, String> purchases = new LinkedHashMap<>();
    private final Context mContext;
    private String mLastBuySku;

    public BillingService(Context context) {
        mContext = context;
    }

    /** For tests only: the user has paid for this SKU. */
    public static void recordPurchase(String packageName, String sku) {
        try {
            JSONObject data = new JSONObject()
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token." + sku);
            synchronized (purchases) {
                purchases.put(sku, data.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        storeRoundTrip();
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", "$1.99")
                        .put("title", "Premium (Drive Syncrypt)")
                        .put("description", "Premium: unlimited sync entries, no ads")
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    /** The service asks the store's servers for the details; that takes a moment. */
    private static void storeRoundTrip() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle out = new Bundle();
        synchronized (purchases) {
            mLastBuySku = sku;
        }
        Intent flow = new Intent(BUY_ACTION).putExtra("sku", sku);
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, flow, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle out = new Bundle();
        synchronized (purchases) {
            out.putInt("RESPONSE_CODE", RESULT_OK);
            out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
            out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
            ArrayList<String> signatures = new ArrayList<>();
            for (int i = 0; i < purchases.size(); i++) signatures.add("");
            out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        }
        return out;
    }

    /** How the buy flow ends: its result code and data, as the billing screen returns them. */
    public Object[] buyFlowResult() {
        Intent data = new Intent();
        synchronized (purchases) {
            String purchase = purchases.get(mLastBuySku);
            if (purchase == null) {
                data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                return new Object[]{Activity.RESULT_CANCELED, data};
            }
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase);
            data.putExtra("INAPP_DATA_SIGNATURE", "");
            return new Object[]{Activity.RESULT_OK, data};
        }
    }
}
