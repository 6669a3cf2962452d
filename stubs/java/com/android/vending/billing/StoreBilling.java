// Stand-in for the store's billing service (a billing service, not rebuilt): it answers unpaid.
// Nothing is owned and a purchase does not go through. Only code among the tests may set paid,
// and then it owns "rekki" and a purchase comes back from its buy screen, with a signature of
// its own that no app key checks.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBilling extends IInAppBillingService.Stub {
    public static boolean paid;
    private final Context context;

    public StoreBilling(Context context) {
        this.context = context;
    }

    private static String purchase(String packageName, String sku) {
        return "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}";
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid) {
            answer.putInt("RESPONSE_CODE", 6);
            return answer;
        }
        Intent screen = new Intent().setClassName("com.android.vending", "com.android.vending.billing.BuyScreen")
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(packageName, sku))
                .putExtra("INAPP_DATA_SIGNATURE", "c3RvcmUtc3RhbmQtaW4=");
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if (paid) {
            items.add("rekki");
            data.add(purchase(packageName, "rekki"));
            signatures.add("c3RvcmUtc3RhbmQtaW4=");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
