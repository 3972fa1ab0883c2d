/*
 * Extends PlayBilling so a test can turn the account into a subscriber and read back what the app
 * asked billing to do. Until subscriber is set, the support and purchase queries return whatever
 * PlayBilling returns. Consume and replace requests are logged to calls as strings that tests
 * compare whole.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import standin.PlayBilling;

/**
 * The billing stand-in as the tests set it: unpaid until subscriber is set, then a monthly 3.99 is
 * active and a change of tier is supported. Every consume and replace is recorded.
 */
class PaidPlayBilling extends PlayBilling {
    boolean subscriber = false;
    List<String> calls = new ArrayList<>();

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // 0 is the billing API's OK response, which the app reads as billing supported.
        return subscriber ? 0 : super.isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
        // The three lists are appended in step, so the same index in each describes the same
        // purchase. The entry is added to whatever lists the superclass already returned.
        if (subscriber && "subs".equals(type)) {
            owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("3.99_monthly");
            owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"3.99_monthly\",\"autoRenewing\":\"true\"}");
            owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signature");
        }
        return owned;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Logs the token and reports success with 0, without changing the owned purchases.
        calls.add("consume " + purchaseToken);
        return 0;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        // List.toString adds the brackets, giving for example replace [3.99_monthly] with
        // 9.99_monthly. The call then delegates so the app still gets its buy intent.
        calls.add("replace " + oldSkus + " with " + newSku);
        return super.getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus, newSku, type, developerPayload);
    }
}
