/*
 * Wraps one Play Billing client for the premium subscription. The constructor builds the client
 * and calls connect. Once setup reports OK, the offer query runs, answered in
 * onSkuDetailsResponse, along with the purchase query. A failed setup or a disconnect publishes an
 * empty offer list if none is known yet. Purchases from a full query and from a finished purchase
 * flow both go through processPurchases, which acknowledges new ones, keeps the token in Prefs,
 * publishes the list and broadcasts when the stored token changed. Observers read results from the
 * two LiveData fields, which are set from whatever thread the callback came on.
 */
package ua.com.brivemex.md2genemulator.business.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * The app's single Play Billing client: it connects to the store, fetches the premium
 * subscription's offers and the user's purchases, launches the purchase flow, and records a
 * purchase the store reports as the subscription (its token in Prefs).
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener {

    /**
     * Action of the broadcast that processPurchases sends, limited to this app's package, whenever
     * the stored purchase token changes.
     */
    public static final String ACTION_PURCHASE_STATUS_UPDATED = "purchase_status_updated";
    private static final String TAG = "BillingClientLifecycle";

    /**
     * volatile so that the double-checked getInstance sees a fully built instance from any thread.
     */
    private static volatile BillingClientLifecycle instance;

    private final Application app;
    private final BillingClient billingClient;

    /**
     * Null until the store answers; an empty list when it has no offers or cannot be reached.
     */
    private final MutableLiveData<List<SkuDetails>> skuDetails = new MutableLiveData<>();
    private final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * Only the first call's Application is used; later calls return the same object whatever they
     * pass.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(app);
                }
            }
        }
        return instance;
    }

    private BillingClientLifecycle(Application app) {
        this.app = app;
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Connecting here starts loading offers and purchases as soon as the singleton is first
        // requested.
        connect();
    }

    public LiveData<List<SkuDetails>> getSkuDetails() {
        return skuDetails;
    }

    public LiveData<List<Purchase>> getPurchases() {
        return purchases;
    }

    /**
     * Queries the store again when connected, otherwise (re)starts the connection unless it is
     * already being set up; the queries follow once it is.
     */
    public void connect() {
        if (billingClient.isReady()) {
            querySkuDetails();
            queryPurchases();
        } else if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "Setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            queryPurchases();
        } else {
            // A failed setup still answers observers of skuDetails, so a screen waiting for offers
            // can stop waiting.
            reportNoOffers();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected");
        reportNoOffers();
    }

    private void reportNoOffers() {
        // Replaces only null or an empty list, so offers already fetched stay visible after a
        // later disconnect.
        if (skuDetails.getValue() == null || skuDetails.getValue().isEmpty()) {
            publish(skuDetails, Collections.emptyList());
        }
    }

    private void querySkuDetails() {
        List<String> skus = new ArrayList<>();
        // Only this one product is queried, so the list published later holds at most one offer.
        skus.add(BuildHelper.PREMIUM_SUBS);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(skus)
                .build();
        billingClient.querySkuDetailsAsync(params, this);
    }

    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        // On a non-OK answer nothing changes, and the stored token stays as it is.
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // true because this is the full set of subscriptions the store reports, so no
                // completed purchase means the token is cleared.
                processPurchases(list, true);
            }
        });
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            publish(skuDetails, new ArrayList<>(list));
        } else {
            Log.d(TAG, "Offers query failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            // Failure publishes an empty list rather than leaving null, so observers can tell no
            // offers from still loading.
            publish(skuDetails, Collections.emptyList());
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            // false because the update may hold only the purchase just made, so a missing
            // completed purchase must not clear the stored token.
            processPurchases(list, false);
        } else {
            // Cancelled or failed flows are only logged; no state changes.
            Log.d(TAG, "Purchase not completed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Stores the token of a completed purchase, which makes the user a subscriber. A full purchase
     * query (complete = true) without a completed purchase means the subscription has ended, so the
     * stored token is dropped.
     */
    private void processPurchases(@NonNull List<Purchase> list, boolean complete) {
        Prefs prefs = Prefs.getInstance();
        String oldToken = prefs.getPurchaseToken();
        String newToken = null;
        for (Purchase purchase : list) {
            // Pending purchases are skipped, and if several are PURCHASED the last one's token
            // wins.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                newToken = purchase.getPurchaseToken();
                if (!purchase.isAcknowledged()) {
                    // The acknowledgement result is only logged, and the token is stored whether
                    // or not it succeeds.
                    acknowledge(purchase);
                }
            }
        }
        // Example: a purchase-flow update holding only a pending purchase leaves newToken null and
        // complete false, so the saved token is untouched. The same list from queryPurchases saves
        // null and ends the subscription.
        if (newToken != null || complete) {
            prefs.savePurchaseToken(newToken);
        }
        // The whole list is published, pending purchases included.
        publish(purchases, new ArrayList<>(list));
        String token = prefs.getPurchaseToken();
        // Null-safe comparison of the token before and after; the broadcast goes out only on a
        // change, including null to a token or a token back to null.
        if (token == null ? oldToken != null : !token.equals(oldToken)) {
            // setPackage keeps the broadcast inside this app.
            app.sendBroadcast(new Intent(ACTION_PURCHASE_STATUS_UPDATED).setPackage(app.getPackageName()));
        }
    }

    private void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, billingResult ->
                Log.d(TAG, "Acknowledge: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage()));
    }

    /**
     * Starts the store's purchase screen for the offer; the outcome arrives in onPurchasesUpdated.
     * Returns the store's response code (not OK when the store is unreachable).
     */
    public int launchBillingFlow(Activity activity, SkuDetails details) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "Launch billing flow: " + result.getResponseCode() + " " + result.getDebugMessage());
        return result.getResponseCode();
    }

    private static <T> void publish(MutableLiveData<T> liveData, T value) {
        // LiveData.setValue may only be called on the main thread. Billing callbacks can arrive on
        // other threads, so those use postValue, which delivers later on the main thread and keeps
        // only the last value if several are posted before delivery.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.setValue(value);
        } else {
            liveData.postValue(value);
        }
    }
}
