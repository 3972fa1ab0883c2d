/*
 * Talks to the in-app billing service through a bound interface. onCreate binds it, and the
 * connection callback stores the interface in mService and runs initSkus, which queries product
 * details and checks subscriptions. Purchases start from the static buy and replaceSubscription,
 * which go through the instance held in inst, fetch a buy intent and launch it. The answer returns
 * in onActivityResult, which records and consumes one-off contributions or rechecks subscriptions,
 * saving the result in the hasSubscription preference. Outcomes reach subclasses through the empty
 * onConsume, onSubscribe and onError hooks.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.PreferenceHelper;

public class BillingActivity extends BrightnessActivity {

    /**
     * Index 0 holds the placeholder NONE, so an id from 1 to 5 picks a price tier. An id outside
     * 0..5 throws ArrayIndexOutOfBoundsException before any billing call, because the array lookup
     * sits outside the try blocks.
     */
    String[] contribSkus = new String[]{"NONE", "0.99_oneoff", "1.99_oneoff", "3.99_oneoff", "9.99_oneoff", "19.99_oneoff"};
    /**
     * Matches contribSkus tier by tier, so one id means the same amount in both arrays.
     */
    String[] subSkus = new String[]{"NONE", "0.99_monthly", "1.99_monthly", "3.99_monthly", "9.99_monthly", "19.99_monthly"};

    /**
     * onActivityResult accepts only these two codes, and only a REQUEST_CODE result gets its
     * one-off purchase consumed.
     */
    final int REQUEST_CODE = 5001;
    final int SUB_REQUEST_CODE = 5002;


    /**
     * Set in onCreate to the most recently created instance. The static entry points use it and
     * show a toast instead when it is still null.
     */
    static BillingActivity inst;

    /**
     * Response codes as the billing service returns them. handleError can switch on them because
     * each is a final int with a constant initialiser, which makes it a compile-time constant.
     */
    final int BILLING_RESULT_OK = 0;
    final int BILLING_RESULT_USER_CANCELED = 1;
    final int BILLING_RESULT_SERVICE_UNAVAILABLE = 2;
    final int BILLING_RESULT_BILLING_UNAVAILABLE = 3;
    final int BILLING_RESULT_ITEM_UNAVAILABLE = 4;
    final int BILLING_RESULT_DEVELOPER_ERROR = 5;
    final int BILLING_RESULT_ERROR = 6;
    final int BILLING_RESULT_ITEM_ALREADY_OWNED = 7;
    final int BILLING_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * On connect it stores the interface and starts initSkus. On disconnect it clears mService,
     * which the purchase and check methods test before they use it.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            MLog.info("Billing service disconnected.");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            MLog.info("Billing service connected.");
            mService = IInAppBillingService.Stub.asInterface(service);
            initSkus();
        }
    };

    IInAppBillingService mService;

    /**
     * Appends a sentence for the response code to text, then appends extra, and shows the result
     * as a long toast on the main screen and in the error log. An OK code returns at once and
     * shows nothing. For example, code 7 with the prefix "Possible problem with purchase: " yields
     * "Possible problem with purchase: You already own that item." followed by extra.
     */
    private void handleError(String text, String extra, int actionResult) {


        switch (actionResult) {

            case BILLING_RESULT_OK:
                return;

            case BILLING_RESULT_USER_CANCELED:
                text += "Cancelled by user.";
                break;

            case BILLING_RESULT_SERVICE_UNAVAILABLE:
                text += "Service unavailable. Check network connection.";
                break;

            case BILLING_RESULT_BILLING_UNAVAILABLE:
                text += "Your version of Android does not support this billing operation.";
                break;

            case BILLING_RESULT_ITEM_UNAVAILABLE:
                text += "That item is not available.";
                break;

            case BILLING_RESULT_DEVELOPER_ERROR:
                text += "Please report this to Calmwave support.";
                break;


            case BILLING_RESULT_ERROR:
                text += "An error occurred.";
                break;

            case BILLING_RESULT_ITEM_ALREADY_OWNED:
                text += "You already own that item.";
                break;


            case BILLING_RESULT_ITEM_NOT_OWNED:
                text += "You do not own that item.";
                break;

            // Any code outside 0 to 8 falls here.
            default:
                text += "An unknown error occurred.";
                break;
        }

        if (extra != null) {
            text += extra;
        }

        Toast.makeText(Sublime.instance, text, Toast.LENGTH_LONG).show();
        MLog.error("Google play replied " + actionResult + " " + text);
    }

    /**
     * Handles the return of the purchase flow for both request codes and ignores any other request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE || requestCode == SUB_REQUEST_CODE) {

            MLog.info("Data is " + data);
            if (data != null && data.getExtras() != null) {
                MLog.info("Extras is " + data.getExtras() + " " + data.getExtras().keySet() + " " + data.getExtras().keySet().size());
                for (String key : data.getExtras().keySet()) {
                    MLog.info(key + ":" + data.getExtras().get(key));
                }
            }
            // A missing RESPONSE_CODE reads as 0, so the result is then treated as OK and judged
            // on the purchase data alone.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            MLog.info("Result code is " + resultCode);

            if (responseCode == BILLING_RESULT_OK) {
                try {
                    MLog.info("PurchaseData is " + purchaseData);

                    if (purchaseData == null) {
                        MLog.error("Null purcahaseData");
                    } else {

                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        MLog.info("You have bought the " + sku + ". Excellent choice!");

                        // Any SKU without "monthly" counts as one-off. For example, "1.99_oneoff"
                        // is saved as lastContribution and consumed, while "1.99_monthly" takes
                        // the subscription branch.
                        if (sku != null && sku.indexOf("monthly") == -1) {    // It is a one-off contribution which needs to be consumed
                            PreferenceHelper.setPreference(this, "lastContribution", sku);
                            String token = jo.getString("purchaseToken");
                            // A one-off SKU that arrives under SUB_REQUEST_CODE is recorded but
                            // not consumed.
                            if (requestCode == REQUEST_CODE) {
                                new Consumer(token).execute();
                            }
                            Toast.makeText(this, "Thank you for your contribution!", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Thank you for subscribing!", Toast.LENGTH_LONG).show();
                            // checkSubs does its work on a background thread, so the
                            // hasSubscription preference may still hold the old value when
                            // onSubscribe runs.
                            checkSubs();
                            onSubscribe();
                        }
                    }
                } catch (JSONException e) {
                    MLog.error("Failed to parse purchase data.", e);
                    Toast.makeText(this, "Could not complete purchase: Google Play Issue.", Toast.LENGTH_LONG).show();
                    onError();
                }

            } else {
                handleError("Possible problem with purchase: ", " Check your subscription settings in Google Play.", responseCode);
                onError();
            }
        }
    }

    /**
     * Setting the package makes the intent explicit, as bindService requires on newer Android
     * releases. mService stays null until onServiceConnected runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inst = this;

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        MLog.info("Binding Billing");
        this.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }


    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }


    /**
     * Called from onServiceConnected, so mService is set when it starts. A background task logs
     * each key of the product-details reply, and then the subscription check is started.
     */
    public void initSkus() {
        MLog.info("Init Skus");

        ArrayList<String> skuList = new ArrayList<>();
        for (String sku : contribSkus) {
            skuList.add(sku);
        }
        for (String sku : subSkus) {
            skuList.add(sku);
        }

        Bundle querySkus = new Bundle();

        // Remote billing calls can block, so they run on a background task rather than the main
        // thread.
        new AsyncTask<Bundle, Void, Void>() {
            @Override
            protected Void doInBackground(Bundle... params) {
                Bundle querySkus = params[0];
                try {
                    Bundle skuDetails = mService.getSkuDetails(3,
                            getPackageName(), "inapp", querySkus);

                    for (String key: skuDetails.keySet()) {
                        MLog.info("Bundle " + key + " " + skuDetails.get(key));
                    }
                } catch (RemoteException e) {
                    MLog.error("Exception querying skus");
                }
                return null;
            }
        }.execute(querySkus);


        checkSubs();

    }


    public void checkPurchases() {

        if (mService != null) {
            try {
                mService.getPurchases(3, Sublime.packageName, "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Static so that other code can trigger the check. The work runs on a background task through
     * inst, and checkSubscriptions does nothing while mService is null.
     */
    public static void checkSubs() {
        MLog.info("Checking Subs");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                inst.checkSubscriptions();
                return null;
            }
        }.execute();
    }


    /**
     * Blocking call that reads the owned subscriptions and treats any purchase whose autoRenewing
     * reads as "true" as active. If one is active, its productId is stored in hasSubscription; if
     * several are, the last one in the list wins. With none, the preference is set to
     * "DEFAULT_VALUE". Afterwards the contribute screen's display is refreshed.
     */
    public void checkSubscriptions() {
        if (mService != null) {
            MLog.info("Checking Subscriptions");

            String ownedSub = null;
            boolean hasSubscription = false;

            try {
                Bundle ownedItems = mService.getPurchases(3, Sublime.packageName, "subs", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                MLog.info("Check Subscription Response is " + response);
                // Only a 0 response reads the lists. Any other code leaves hasSubscription false,
                // so the no-subscription branch runs.
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken =
                            ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    MLog.info("Owned Subs " + ownedSkus);

                    // The three lists are read together by index, so each must be at least as long
                    // as the purchase data list.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);

                        MLog.info("Purchase Data is " + purchaseData);

                        // A bad entry is logged and skipped, and the remaining entries are still
                        // checked.
                        try {
                            JSONObject jo = new JSONObject(purchaseData);

                            String autoRenewing = jo.getString("autoRenewing");
                            MLog.info("AutoRenew is " + autoRenewing);
                            if ("true".equals(autoRenewing)) {
                                ownedSub = jo.getString("productId");
                                MLog.info("Got active subscription " + ownedSub);
                                hasSubscription = true;
                            }
                        } catch (Exception e) {
                            MLog.error("Problem parsing purchaseData", e);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A RemoteException also reaches here with nothing found, which resets the stored
            // value to "DEFAULT_VALUE".
            if (hasSubscription) {
                MLog.info("Found an active subscription " + ownedSub);
                PreferenceHelper.setPreference(BillingActivity.this, "hasSubscription", ownedSub);
            } else {
                MLog.info("No active subscription.");
                PreferenceHelper.setPreference(BillingActivity.this, "hasSubscription", "DEFAULT_VALUE");
            }

            ContributeActivity.statUpdateDisplay();

        }
    }


    /**
     * Goes through inst so that the purchase intent is started from the billing activity and its
     * result returns there. If no instance has been created yet, a toast explains and nothing else
     * happens.
     */
    public static void replaceSubscription(int oldSubscription, int newSubscription) {
        MLog.info("Replacing " + oldSubscription + " with " + newSubscription);

        if (inst == null) {
            Toast.makeText(Sublime.instance, "Could not update subscription. Please open Google Play.", Toast.LENGTH_LONG).show();
            return;
        }
        inst.replace(oldSubscription, newSubscription);
    }

    public static void buy(boolean monthly, int id) {
        if (inst == null) {
            Toast.makeText(Sublime.instance, "Could not make purchase. Please open Google Play.", Toast.LENGTH_LONG).show();
            return;
        }
        inst.buyInner(monthly, id);
    }



    /**
     * Swaps one subscription tier for another, both given as indexes into subSkus. It first asks
     * whether API version 5 supports subscriptions, and a non-zero answer shows advice and calls
     * onError. Each failure after that is caught below, shown as a toast and reported through
     * onError.
     */
    public void replace(int oldSub, int newSub) {

        // The local variable hides the field, so the flow's result returns under SUB_REQUEST_CODE.
        int REQUEST_CODE = SUB_REQUEST_CODE;

        if (mService == null) {
            Toast.makeText(inst, "Could not complete purchase: No Google Play connection.", Toast.LENGTH_LONG).show();
            onError();
            return;
        }
        String oldSku = subSkus[oldSub];
        String newSku = subSkus[newSub];

        MLog.info("Skus are " + oldSku + " " + newSku);

        try {
            int supported = mService.isBillingSupported(5, Sublime.packageName, "subs");
            if (supported != 0) {
                Toast.makeText(this, "Change of Subscription not supported on your version of Android.  Please open Google Play, Unsubscribe, and then subscribe again with the desired amount.", Toast.LENGTH_SHORT).show();
                onError();
            } else {

                ArrayList<String> oldList = new ArrayList<String>();
                oldList.add(oldSku);
                // The old SKU goes in a one-element list, and "NoPayload" is sent as the developer
                // payload.
                Bundle buyIntentBundle = mService.getBuyIntentToReplaceSkus(5, Sublime.packageName, oldList, newSku, "subs", "NoPayload");

                if (buyIntentBundle == null) {
                    // These thrown exceptions carry a message into the generic catch, which shows
                    // it in the toast.
                    throw new NullPointerException("No response from Google Play.");
                }

                MLog.info("Bundle is " + buyIntentBundle.keySet());
                for (String key : buyIntentBundle.keySet()) {
                    MLog.info("Key is " + key);
                }

                int respCode = buyIntentBundle.getInt("RESPONSE_CODE");
                MLog.info("RespCode is " + respCode);
                if (respCode != 0) {
                    throw new NullPointerException("Problem with Google Play");
                }

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent == null) {
                    throw new NullPointerException("Fault with Google Play.");
                }

                // Launches the billing screen, whose answer arrives in onActivityResult. The three
                // zeros are flagsMask, flagsValues and extraFlags.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            MLog.error("Exception doing purchase.", e);
            Toast.makeText(inst, "Could not complete purchase: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            onError();
        } catch (Exception e) {
            MLog.error("Exception doing purchase.", e);
            Toast.makeText(inst, "Could not complete purchase: " + e.getMessage(), Toast.LENGTH_LONG).show();
            onError();
        }
    }


    /**
     * Starts a purchase for a tier index. Monthly uses subSkus, the "subs" type and
     * SUB_REQUEST_CODE; otherwise it uses contribSkus, "inapp" and 5001. For example,
     * buyInner(false, 2) asks for "1.99_oneoff", and that purchase is later consumed.
     */
    public void buyInner(boolean monthly, int id) {
        int REQUEST_CODE = 5001;

        if (mService == null) {
            Toast.makeText(inst, "Could not complete purchase: No Google Play connection.", Toast.LENGTH_LONG).show();
            onError();
            return;
        }

        String sku;
        if (monthly) {
            sku = subSkus[id];
            REQUEST_CODE = SUB_REQUEST_CODE;
        } else {
            sku = contribSkus[id];
        }

        MLog.info("Sku is " + sku);

        try {
            Bundle buyIntentBundle;

            if (!monthly) {
                buyIntentBundle = mService.getBuyIntent(3, Sublime.packageName, sku, "inapp", "NoPayload");
            } else {
                buyIntentBundle = mService.getBuyIntent(3, Sublime.packageName, sku, "subs", "NoPayload");
            }

            if (buyIntentBundle == null) {
                throw new NullPointerException("No response from Google Play.");
            }

            MLog.info("Bundle is " + buyIntentBundle.keySet());
            for (String key : buyIntentBundle.keySet()) {
                MLog.info("Key is " + key);
            }

            int respCode = buyIntentBundle.getInt("RESPONSE_CODE");
            MLog.info("RespCode is " + respCode);
            if (respCode != 0) {
                throw new NullPointerException("Problem with Google Play");
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                throw new NullPointerException("Fault with Google Play.");
            }

            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));


        } catch (RemoteException e) {
            MLog.error("Exception doing purchase.", e);
            Toast.makeText(inst, "Could not complete purchase: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            onError();
        } catch (Exception e) {
            MLog.error("Exception doing purchase.", e);
            Toast.makeText(inst, "Could not complete purchase: " + e.getMessage(), Toast.LENGTH_LONG).show();
            onError();
        }
    }


    /**
     * Consumes a one-off purchase token in the background so that the same SKU can be bought
     * again. onConsume then runs on the main thread whatever the response, including after a
     * RemoteException.
     */
    private class Consumer extends AsyncTask {

        String token;

        public Consumer(String token) {
            this.token = token;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                int response = 0;
                response = mService.consumePurchase(3, Sublime.packageName, token);
                MLog.info("Consume response is " + response);
            } catch (RemoteException e) {
                MLog.error("Error consuming " + token, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            onConsume();
        }
    }

    /**
     * Billing outcomes; the main screen ignores them, the contribute screen closes on each.
     */
    public void onConsume() {
    }

    public void onSubscribe() {
    }

    public void onError() {
    }
}
