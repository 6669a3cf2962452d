/*
 * Drives in-app purchases over the store billing service. startSetup must finish successfully
 * before launchPurchaseFlow or queryInventoryAsync, since both go through checkSetupDone and throw
 * otherwise. A purchase starts in launchPurchaseFlow, which stores the request code and listener,
 * and ends when the activity passes its result to handleActivityResult; queryInventoryAsync reads
 * owned items on a worker thread and posts them back. dispose unbinds the service and drops the
 * service, context and pending listener, and mDisposed stops late setup and inventory callbacks.
 */
package ru.torvetra.gramotei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Помощник встроенных покупок поверх сервиса биллинга магазина (API версии 3). Каждая покупка,
 * пришедшая от магазина, проверяется по подписи открытым ключом, переданным в конструктор; не
 * прошедшая проверку покупка считается несостоявшейся.
 */
public class IabHelper {
    /**
     * Codes returned by the billing service itself; getResponseDesc gives each a printable label.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Negative codes mark failures found by this helper itself, kept apart from the non-negative
     * service codes above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Keys of the extras in the bundles and intents the service replies with.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Every call in this class uses the inapp item type; subscriptions are never queried.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Binding is limited to the store package, so startSetup finds no service on a device without
     * that package.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Application context, so the helper holds no activity; set to null by dispose.
     */
    Context mContext;
    /**
     * Base64 public key that every purchase signature is checked against.
     */
    String mSignatureBase64;
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set only when the service reports billing support, and cleared by dispose; checkSetupDone
     * reads it.
     */
    boolean mSetupDone = false;
    /**
     * Never reset once set, so setup results and inventory results arriving after dispose are
     * dropped.
     */
    boolean mDisposed = false;
    /**
     * Request code of the purchase in progress, matched against the code handed to
     * handleActivityResult.
     */
    int mRequestCode;
    /**
     * Non-null only while a launched purchase waits for its result; set after the buy intent is
     * obtained and cleared when that result is handled or on dispose.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Only the application context is kept, so the helper can outlive the calling activity.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Привязывается к сервису биллинга магазина и проверяет поддержку покупок. Результат приходит
     * в listener; без сервиса на устройстве — сразу, с ответом BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a completed setup is refused; a failed setup leaves mSetupDone false.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped on disconnect; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that completes after dispose is ignored and never reaches the
                // listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Version 3 is the billing API level passed in every call this helper makes.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Any non-OK code, for example 3 (BILLING_UNAVAILABLE), is passed to the listener
                // unchanged and setup stays incomplete.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // mSetupDone is set before the listener runs, so the listener may start purchases
                // or queries right away.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // Resolving the intent first separates a device with no billing service, reported at once,
        // from one where the result comes later through onServiceConnected.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            // Clearing the connection keeps dispose from unbinding a service that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Safe to reach after a failed or missing setup: unbinding only happens when a connection
     * object exists.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Service was not bound");
            }
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws IllegalStateException naming the operation when setup has not completed, including
     * after dispose, which clears mSetupDone.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Просит у магазина окно покупки и открывает его; ответ магазина придёт в
     * handleActivityResult с тем же requestCode. Без завершённой настройки бросает
     * IllegalStateException.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        try {
            // The last argument is the developer payload, passed as an empty string.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // A missing RESPONSE_CODE counts as OK; see getResponseCodeFromBundle.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // On a failed request, for example 7 when the item is already owned, the listener
                // is called at once and no request code or listener is stored.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Request code and listener are stored only now, so handleActivityResult ignores
            // results from launches that failed before this point.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The reply comes back to the activity's onActivityResult with requestCode, which must
            // forward it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Разбирает ответ окна покупки. Возвращает false, если requestCode не от launchPurchaseFlow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null mPurchaseListener means no flow is pending, so a second result with the same code
        // is refused too.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing before any callback makes each purchase report once, and a new flow started by
        // the listener keeps its own listener.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Absent extras or an absent RESPONSE_CODE both read as OK, so success then rests on
        // resultCode and on data and signature being present.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Both the activity result and the service code must be OK before the purchase is parsed
        // and verified.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before verification so that a failed check can still return the
                // Purchase with its SKU.
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase whose signature does not match mSignatureBase64 is reported as failed but
            // still handed to the listener, so the caller sees what was rejected.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity finished but the service reported an error; that service code, for
            // example 1 for user canceled, goes to the listener unchanged.
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A canceled activity is reported with the helper's own code -1005 rather than any
            // service code.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Читает покупки у магазина в фоновом потоке и отдаёт их в listener в главном потоке.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // with a looper, normally the main thread, which is where the listener then runs.
        final Handler handler = new Handler();
        // Setup is checked on the calling thread, so a missing setup throws here rather than on
        // the worker.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory();
                } catch (IabException ex) {
                    // Errors come back as an IabResult with a null inventory instead of as an
                    // exception.
                    result = ex.getResult();
                }
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                // mDisposed is read once before posting; a dispose after the post does not cancel
                // the queued callback.
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads owned inapp purchases in one getPurchases call and keeps those whose signature checks
     * out; each kind of failure is turned into an IabException with its own code.
     */
    Inventory queryInventory() throws IabException {
        Inventory inv = new Inventory();
        try {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Both lists are needed; a reply missing either one is treated as malformed.
            if (purchaseDataList == null || signatureList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // Entry i of the data list is paired with entry i of the signature list.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A purchase failing verification is logged and left out, so Inventory.hasPurchase
                // reports its SKU as not owned.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new Purchase(purchaseData, signature));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED: " + purchaseData);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        } catch (NullPointerException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service is gone.", e);
        }
        return inv;
    }

    /**
     * Подпись данных покупки проверяется ключом RSA (X.509, Base64) по SHA1withRSA. Ключ, который
     * не читается как ключ RSA, не подтверждает ни одну покупку.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty value for any of the three inputs fails before any crypto work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The JSON is checked byte for byte as received, encoded with the platform default
            // charset (UTF-8 on Android), so it must reach here unchanged.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * A missing code counts as OK; Integer and Long are accepted and any other type throws
     * RuntimeException.
     */
    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return ((Integer) o).intValue();
        // A Long is narrowed by a cast, so a value outside int range wraps: 4294967303 reads as 7.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    static int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        // An intent without extras is treated like a bundle without a code: OK.
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    /**
     * Labels are the code, a colon and a short text; a code not listed, such as 2, reads as
     * 2:Unknown.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            default: return code + ":Unknown";
        }
    }
}
